/*
 * Declares the Xtream-Codes panel requests. Each is a GET to player_api.php relative to the saved
 * server address, chosen by a fixed action parameter, and each sends the username and password as
 * query parameters. Login has no action and returns the account. The other calls return categories
 * and item lists for live TV, movies and series, plus EPG and series details for one item.
 */
package com.example.safirplayer.data.api

import com.example.safirplayer.data.model.EpgResponse
import com.example.safirplayer.data.model.LiveCategory
import com.example.safirplayer.data.model.LiveStream
import com.example.safirplayer.data.model.LoginResponse
import com.example.safirplayer.data.model.MovieCategory
import com.example.safirplayer.data.model.MovieItem
import com.example.safirplayer.data.model.SeriesCategory
import com.example.safirplayer.data.model.SeriesInfoResponse
import com.example.safirplayer.data.model.SeriesItem
import retrofit2.http.GET
import retrofit2.http.Query

/** The Xtream-Codes panel's player_api.php. */
interface XtreamApi {
    /**
     * Without an action the panel replies with the account's user_info, and LoginScreen treats
     * auth equal to 1 as a valid login.
     */
    @GET("player_api.php")
    suspend fun login(@Query("username") username: String, @Query("password") password: String): LoginResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") username: String, @Query("password") password: String): List<LiveCategory>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String, @Query("category_id") categoryId: String? = null): List<LiveStream>

    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(@Query("username") username: String, @Query("password") password: String, @Query("stream_id") streamId: Int): EpgResponse

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getMovieCategories(@Query("username") username: String, @Query("password") password: String): List<MovieCategory>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getMovies(@Query("username") username: String, @Query("password") password: String, @Query("category_id") categoryId: String? = null): List<MovieItem>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): List<SeriesCategory>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(@Query("username") username: String, @Query("password") password: String, @Query("category_id") categoryId: String? = null): List<SeriesItem>

    /**
     * Returns the seasons, details and episodes for one SeriesItem.seriesId.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(@Query("username") username: String, @Query("password") password: String, @Query("series_id") seriesId: Int): SeriesInfoResponse
}
