package com.example.safirplayer.data

import android.content.Context
import android.content.SharedPreferences
import com.example.safirplayer.data.model.UserInfo
import com.google.gson.Gson

/**
 * The signed-in account, settings, favourites and playback progress, kept in SharedPreferences so
 * they survive a restart.
 */
object SessionManager {
    /**
     * Set by init; reading or writing any property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context, so this object never holds on to an Activity.
        prefs = context.applicationContext.getSharedPreferences("safir_session", Context.MODE_PRIVATE)
    }

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) = prefs.edit().putString("username", value).apply()

    var password: String
        get() = prefs.getString("password", "") ?: ""
        set(value) = prefs.edit().putString("password", value).apply()

    var baseUrl: String
        get() = prefs.getString("base_url", "") ?: ""
        set(value) = prefs.edit().putString("base_url", value).apply()

    /**
     * Null when never set; assigning null removes the key.
     */
    var adultPassword: String?
        get() = prefs.getString("adult_password", null)
        set(value) = prefs.edit().putString("adult_password", value).apply()

    var userInfo: UserInfo?
        get() = prefs.getString("user_info", null)?.let { Gson().fromJson(it, UserInfo::class.java) }
        set(value) = prefs.edit().putString("user_info", value?.let { Gson().toJson(it) }).apply()

    /**
     * Ids are stored as strings, so callers compare with streamId.toString(). The returned set is
     * copied because the one SharedPreferences hands out must not be changed.
     */
    var favoriteChannelIds: Set<String>
        get() = prefs.getStringSet("favorite_channel_ids", null)?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet("favorite_channel_ids", value).apply()

    /** 0 when nothing was saved for the stream, or when it was watched to its end. */
    fun getProgress(streamId: Int): Long = prefs.getLong("progress_$streamId", 0L)

    /** A position in the last 5 % of a known duration counts as watched, so it is not offered again. */
    fun saveProgress(streamId: Int, position: Long, duration: Long) {
        // Example: with duration 1000 the threshold is 950, so position 950 or later clears the
        // entry. With duration 0 the position is always stored.
        if (duration > 0 && position >= duration * 95 / 100) {
            prefs.edit().remove("progress_$streamId").apply()
        } else {
            prefs.edit().putLong("progress_$streamId", position).apply()
        }
    }

    /** Forgets the account, so the next start shows the login; the server address stays prefilled. */
    fun logout() {
        // The base URL, adult password, favourites and progress entries are kept.
        prefs.edit().remove("username").remove("password").remove("user_info").apply()
    }
}
