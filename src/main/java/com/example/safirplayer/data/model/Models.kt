/*
 * Gson data classes that mirror the JSON of the Xtream-Codes panel and of TMDB. @SerializedName
 * maps snake_case keys to Kotlin names, and fields without it must match the JSON key exactly.
 * Most fields are nullable because the servers may omit keys. DashboardLivePreview is returned by
 * neither API and is assembled for the dashboard.
 */
package com.example.safirplayer.data.model

import com.google.gson.annotations.SerializedName

// Xtream-Codes panel (player_api.php)

data class LoginResponse(@SerializedName("user_info") val userInfo: UserInfo?)

/**
 * SessionManager.userInfo stores this as JSON. LoginScreen accepts auth equal to 1 as success.
 * Connection counts and expiry arrive as strings.
 */
data class UserInfo(
    val username: String?,
    val status: String?,
    val auth: Int?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("active_cons") val activeConnections: String?,
    @SerializedName("max_connections") val maxConnections: String?
)

data class LiveCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("parent_id") val parentId: Int?,
    val count: Int
)

data class LiveStream(
    @SerializedName("stream_id") val streamId: Int?,
    val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?
)

/**
 * epgListings is non-null in Kotlin, but Gson sets fields without running the constructor, so a
 * reply without epg_listings leaves it null.
 */
data class EpgResponse(@SerializedName("epg_listings") val epgListings: List<EpgListing>)

/**
 * LiveScreen treats both timestamps as seconds and multiplies them by 1000 before building a Date.
 */
data class EpgListing(
    val title: String?,
    val description: String?,
    @SerializedName("start_timestamp") val startTimestamp: Long?,
    @SerializedName("stop_timestamp") val endTimestamp: Long?
)

data class MovieCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String?,
    val size: Int
)

data class MovieItem(
    @SerializedName("stream_id") val streamId: Int?,
    val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("category_id") val categoryId: String?
)

data class SeriesCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String?,
    val itemCount: Int
)

data class SeriesItem(
    @SerializedName("series_id") val seriesId: Int?,
    val name: String?,
    val cover: String?,
    @SerializedName("category_id") val categoryId: String?
)

data class SeriesInfoResponse(
    val seasons: List<SeriesSeason>?,
    val info: SeriesDetails?,
    val episodes: Map<String, List<SeriesEpisode>>?
)

data class SeriesDetails(val name: String?, val plot: String?, val cover: String?)

data class SeriesSeason(
    val id: String?,
    @SerializedName("episode_count") val episodeCount: Int?,
    @SerializedName("season_number") val seasonNumber: Int?,
    val name: String?,
    val overview: String?,
    @SerializedName("air_date") val airDate: String?,
    val coverId: Int?
)

data class SeriesEpisode(
    val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?
)

/**
 * DashboardScreen shows one card per preview and passes progressPercentage to
 * LinearProgressIndicator, which expects a fraction from 0 to 1.
 */
data class DashboardLivePreview(
    val channelName: String,
    val streamId: Int,
    val streamIcon: String?,
    val currentProgramTitle: String,
    val startTimestamp: Long,
    val endTimestamp: Long,
    val progressPercentage: Float
)

// TMDB

data class TmdbSearchResponse(val results: List<TmdbMovie>)

/**
 * Serves both as a search result and as the full details from movie/{id}. The three var fields sit
 * outside the constructor, so Gson leaves them null and they take no part in equals or hashCode.
 */
data class TmdbMovie(
    val id: Int,
    val title: String?,
    val overview: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?,
    val genres: List<TmdbGenre>?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("poster_path") val posterPath: String?
) {
    /** Filled by the app: the chosen logo, and the panel's stream that plays this movie. */
    var logoPath: String? = null
    var xtreamStreamId: Int? = null
    var xtreamExtension: String? = null
}

data class TmdbGenre(val id: Int, val name: String?)

data class TmdbImagesResponse(val logos: List<TmdbImage>)

/**
 * MovieDetailViewModel picks a logo by language: tr first, then en, then any logo. An empty logos
 * list yields no logo.
 */
data class TmdbImage(
    @SerializedName("file_path") val filePath: String?,
    @SerializedName("iso_639_1") val language: String?
)
