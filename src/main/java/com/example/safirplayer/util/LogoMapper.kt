/*
 * Swaps a channel's icon URL for a high-resolution logo in a public repository when the channel's
 * normalized name contains a known keyword. Otherwise it returns the given icon unchanged.
 * getHighResLogo normalizes the name through cleanChannelName, then scans the keyword map.
 */
package com.example.safirplayer.util

object LogoMapper {
    private const val HIGH_RES_LOGO_BASE = "https://raw.githubusercontent.com/iptv-org/database/master/data/logos/"

    private val trLogoMap = mapOf(
        "atv" to "atv.tr.png",
        "star" to "star-tv.tr.png",
        "kanal d" to "kanal-d.tr.png",
        "show" to "show-tv.tr.png",
        "tv8" to "tv8.tr.png",
        "now" to "now.tr.png",
        "trt 1" to "trt-1.tr.png",
        "trt haber" to "trt-haber.tr.png",
        "trt spor" to "trt-spor.tr.png",
        "a haber" to "a-haber.tr.png",
        "cnn turk" to "cnn-turk.tr.png",
        "haberturk" to "haberturk.tr.png",
        "ntv" to "ntv.tr.png",
        "tv100" to "tv100.tr.png",
        "sozcu" to "sozcu-tv.tr.png",
        "tgrt" to "tgrt-haber.tr.png",
        "beyaz" to "beyaz-tv.tr.png",
        "kanal 7" to "kanal-7.tr.png",
        "tlc" to "tlc.tr.png",
        "dmax" to "dmax.tr.png",
        "teve2" to "teve2.tr.png"
    )

    fun getHighResLogo(channelName: String?, originalIcon: String?): String? {
        if (channelName == null) return originalIcon
        val cleanName = cleanChannelName(channelName)
        // mapOf keeps declaration order, so the first listed key found anywhere in the name wins.
        for ((key, logoFile) in trLogoMap) {
            if (cleanName.contains(key, ignoreCase = true)) {
                return HIGH_RES_LOGO_BASE + logoFile
            }
        }
        return originalIcon
    }

    private fun cleanChannelName(name: String): String {
        // Strips a "tr |" tag and quality markers, so "TR | ATV HD" becomes "atv" and matches the
        // atv key.
        return name.lowercase()
            .replace(Regex("tr\\s*\\|"), "")
            .replace("hd", "")
            .replace("sd", "")
            .replace("uhd", "")
            .replace("4k", "")
            .trim()
    }
}
