/*
 * Declares the TMDB requests the app makes as suspend functions, all called through
 * RetrofitClient.tmdbInstance, which appends the api_key query parameter. The two searches take a
 * title and return candidates in a TmdbSearchResponse, and the other calls take a TMDB id.
 */
package com.example.safirplayer.data.api

import com.example.safirplayer.data.model.TmdbImagesResponse
import com.example.safirplayer.data.model.TmdbMovie
import com.example.safirplayer.data.model.TmdbSearchResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TmdbApi {
    @GET("search/movie")
    suspend fun searchMovie(@Query("query") query: String): TmdbSearchResponse

    @GET("movie/{id}")
    suspend fun getMovieDetails(@Path("id") id: Int): TmdbMovie

    @GET("movie/{id}/images")
    suspend fun getMovieImages(@Path("id") id: Int): TmdbImagesResponse

    @GET("search/tv")
    suspend fun searchTv(@Query("query") query: String): TmdbSearchResponse

    @GET("tv/{id}/images")
    suspend fun getTvImages(@Path("id") id: Int): TmdbImagesResponse
}
