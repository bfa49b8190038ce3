package com.example.safirplayer.data.api

import com.example.safirplayer.data.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit services built on first use and cached until their base address changes.
 */
object RetrofitClient {
    /** Sent as api_key on every TMDB request; replace it with your own TMDB key. */
    const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"

    /** Setting it makes the next TMDB call use the new address. */
    var tmdbBaseUrl = "https://api.themoviedb.org/3/"
        set(value) {
            field = value
            // Dropping the cached service makes tmdbInstance rebuild it on the new address.
            tmdb = null
        }

    /** Where TMDB images (backdrops, posters, logos) are loaded from; a size such as w780 and the path follow. */
    var tmdbImageBaseUrl = "https://image.tmdb.org/t/p/"

    private var xtream: XtreamApi? = null
    private var tmdb: TmdbApi? = null

    /**
     * Retrofit needs a base URL ending in '/', so trailing ones are cut and exactly one is added
     * back. An address that is not an http(s) URL makes baseUrl throw here.
     */
    val xtreamInstance: XtreamApi
        get() = xtream ?: build(SessionManager.baseUrl.trimEnd('/') + "/", OkHttpClient())
            .create(XtreamApi::class.java).also { xtream = it }

    val tmdbInstance: TmdbApi
        get() = tmdb ?: build(tmdbBaseUrl, OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().addQueryParameter("api_key", TMDB_API_KEY).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()).create(TmdbApi::class.java).also { tmdb = it }

    /** Called after SessionManager.baseUrl changes: the next Xtream call is built on the new address. */
    fun updateBaseUrl() {
        xtream = null
    }

    private fun build(baseUrl: String, client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
