/*
 * Derives device identifiers from the Android ID. getVirtualMac hashes that ID into a MAC-style
 * string, and getDeviceKey turns such a string into a repeatable six-digit key.
 */
package com.example.safirplayer.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import kotlin.random.Random

object DeviceHelper {

    // Builds a stable MAC-style identifier (XX:XX:XX:XX:XX:XX) from the Android ID hash.
    @SuppressLint("HardwareIds")
    fun getVirtualMac(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "ONYX777"
        // The hash gives at most ten digits, so the appended padding guarantees at least twelve
        // characters; a hash of 12345 yields 12:34:5O:NY:XP:LA.
        val raw = (androidId.hashCode().let { if (it < 0) -it else it }).toString() + "ONYXPLAYER123456"
        val stringBuilder = StringBuilder()
        val baseString = raw.take(12)
        for (i in 0 until 12 step 2) {
            stringBuilder.append(baseString.substring(i, i + 2).uppercase())
            if (i < 10) stringBuilder.append(":")
        }
        return stringBuilder.toString()
    }

    // Derives a deterministic six-digit key seeded by the MAC address.
    fun getDeviceKey(mac: String): String {
        val seed = mac.replace(":", "").hashCode().let { if (it < 0) -it else it }
        // Seeding with the MAC's hash makes the same MAC always produce the same key, and
        // nextInt(900000) plus 100000 keeps the result within 100000..999999.
        val random = Random(seed.toLong())
        return (100000 + random.nextInt(900000)).toString()
    }
}
