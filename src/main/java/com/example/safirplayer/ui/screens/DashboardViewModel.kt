/*
 * Loads the dashboard's two content rows from an Xtream service and TMDB and exposes each as a
 * state flow for the UI. Construction calls refreshAll, which launches the featured load and the
 * live load in separate viewModelScope coroutines, so they run side by side and write to separate
 * flows. Only the featured load drives isLoading. The live row picks up to five channels and reads
 * each one's short EPG to get a program title and a progress value. The featured row matches up to
 * twenty movies from one category against TMDB, then adds a logo and the Xtream stream details.
 */
package com.example.safirplayer.ui.screens

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.safirplayer.data.FeaturedConfig
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.DashboardLivePreview
import com.example.safirplayer.data.model.TmdbMovie
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {
    private val _featuredMovies = MutableStateFlow<List<TmdbMovie>>(emptyList())
    val featuredMovies: StateFlow<List<TmdbMovie>> = _featuredMovies

    private val _livePreviews = MutableStateFlow<List<DashboardLivePreview>>(emptyList())
    val livePreviews: StateFlow<List<DashboardLivePreview>> = _livePreviews

    /**
     * True only when the live row is built from the user's favorite channels; it is set back to
     * false when there are no favorites or none of them are in the stream list.
     */
    private val _isShowingFavorites = MutableStateFlow(false)
    val isShowingFavorites: StateFlow<Boolean> = _isShowingFavorites

    /**
     * Starts true because init at once launches the featured load, which is the only code that
     * changes this flag.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    init {
        refreshAll()
    }

    /**
     * Each call launches new coroutines and does not cancel earlier ones, so overlapping refreshes
     * can finish in any order and the last one to finish sets the flows.
     */
    fun refreshAll() {
        fetchFeaturedContent()
        fetchLivePreviews()
    }

    private fun fetchLivePreviews() {
        viewModelScope.launch {
            try {
                val xtreamService = RetrofitClient.xtreamInstance
                val streams = xtreamService.getLiveStreams(SessionManager.username, SessionManager.password)
                
                val favoriteIds = SessionManager.favoriteChannelIds
                // Favorites are stored as strings, so streamId goes through toString before it is
                // matched; the configured featured IDs are compared with streamId directly.
                val filteredStreams = if (favoriteIds.isEmpty()) {
                    _isShowingFavorites.value = false
                    val targetIds = FeaturedConfig.FEATURED_CHANNEL_IDS
                    streams.filter { targetIds.contains(it.streamId) }.take(5)
                } else {
                    _isShowingFavorites.value = true
                    streams.filter { favoriteIds.contains(it.streamId.toString()) }.take(5)
                }
                
                // Fallback example: favorites are set but none are in the current list, so
                // filteredStreams is empty, the first five streams of the full list are used and
                // the flag returns to false.
                val targetStreams = if (filteredStreams.isEmpty()) {
                    _isShowingFavorites.value = false
                    streams.take(5)
                } else {
                    filteredStreams
                }
                
                // Added to both EPG timestamps; with 0 the server's times are used unchanged.
                val offsetSeconds = 0
                // Converted to seconds, and the progress math below assumes the EPG timestamps use
                // the same unit.
                val systemTime = System.currentTimeMillis() / 1000
                
                val previews = mutableListOf<DashboardLivePreview>()
                
                targetStreams.forEach { stream ->
                    delay(200)
                    // If the EPG call for a channel throws, the catch below drops only that
                    // channel, so the row can hold fewer entries than targetStreams.
                    try {
                        val epgResponse = RetrofitClient.xtreamInstance.getShortEpg(
                            SessionManager.username, 
                            SessionManager.password, 
                            streamId = stream.streamId ?: 0
                        )
                        // Only the first listing is treated as the program on air now.
                        val current = epgResponse.epgListings.firstOrNull()
                        if (current != null) {
                            val start = (current.startTimestamp ?: 0L) + offsetSeconds
                            val end = (current.endTimestamp ?: 0L) + offsetSeconds
                            val duration = end - start
                            // Example: start 1000, end 4600, now 2800 gives 1800/3600 = 0.5. Times
                            // before the start clamp to 0 and times after the end clamp to 1.
                            // Missing timestamps give a duration of 0, so progress is 0.
                            val progress = if (duration > 0) {
                                ((systemTime - start).toFloat() / duration.toFloat()).coerceIn(0f, 1f)
                            } else 0f
                            
                            previews.add(
                                DashboardLivePreview(
                                    channelName = stream.name ?: "Kanal",
                                    streamId = stream.streamId ?: 0,
                                    streamIcon = stream.streamIcon,
                                    currentProgramTitle = decodeBase64(current.title ?: ""),
                                    startTimestamp = start,
                                    endTimestamp = end,
                                    progressPercentage = progress
                                )
                            )
                        } else {
                            // A channel that has no listings still appears, with a placeholder
                            // title and zero times.
                            previews.add(
                                DashboardLivePreview(
                                    channelName = stream.name ?: "Kanal",
                                    streamId = stream.streamId ?: 0,
                                    streamIcon = stream.streamIcon,
                                    currentProgramTitle = "Yayın Bilgisi Yok",
                                    startTimestamp = 0L,
                                    endTimestamp = 0L,
                                    progressPercentage = 0f
                                )
                            )
                        }
                    } catch (e: Exception) {
                        // Continue with others even if one fails EPG loading
                    }
                }
                
                // Published once, after every channel has been handled, so the UI gets the whole
                // row in one update.
                _livePreviews.value = previews
            } catch (e: Exception) {
                // A failure while fetching the stream list clears the row.
                _livePreviews.value = emptyList()
            }
        }
    }

    /**
     * If Base64.decode throws, the input is returned unchanged.
     */
    private fun decodeBase64(input: String): String {
        return try {
            val decodedBytes = Base64.decode(input, Base64.DEFAULT)
            String(decodedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            input
        }
    }

    private fun fetchFeaturedContent() {
        viewModelScope.launch {
            // Set again on each run; the finally block clears it even when the load fails.
            _isLoading.value = true
            try {
                val xtreamService = RetrofitClient.xtreamInstance

                val categories = xtreamService.getMovieCategories(SessionManager.username, SessionManager.password)
                // Uses the eighth category, at index 7, only when at least eight exist. Otherwise
                // no movies are fetched and featuredMovies keeps its previous value.
                val targetCat = if (categories.size >= 8) categories[7] else null
                
                if (targetCat != null) {
                    val movies = xtreamService.getMovies(SessionManager.username, SessionManager.password, categoryId = targetCat.categoryId)
                    val resultsList = mutableListOf<TmdbMovie>()
                    
                    // Movies are handled one at a time, and each can cost up to three TMDB calls
                    // (search, details, images), so the delays and calls add up across twenty
                    // items.
                    movies.take(20).forEach { movie ->
                        delay(150) // Slight delay between requests
                        try {
                            val cleanName = movie.name?.let { cleanMovieName(it) } ?: ""
                            // A name that cleans down to empty is skipped without a TMDB search.
                            if (cleanName.isEmpty()) return@forEach
                            
                            val search = RetrofitClient.tmdbInstance.searchMovie(cleanName)
                            // The first search result is taken as the match, with no further
                            // check.
                            val firstResult = search.results.firstOrNull()
                            if (firstResult != null) {
                                // Filter out non-film categories (Documentary: 99, Animation: 16)
                                val details = RetrofitClient.tmdbInstance.getMovieDetails(firstResult.id)
                                val genres = details.genres
                                // Null genres count as having no excluded genre, because the
                                // comparison with true turns null into false.
                                val hasNonFilmGenre = genres?.any { it.id == 16 || it.id == 99 } == true
                                if (hasNonFilmGenre) return@forEach
                                
                                // Fetch movie images (logos); the movie is kept without a logo if this fails
                                try {
                                    val images = RetrofitClient.tmdbInstance.getMovieImages(firstResult.id)
                                    val logos = images.logos
                                    
                                    // Find turkish logo first, then english, then whatever is available
                                    val logoPath = logos.firstOrNull { it.language == "tr" }?.filePath
                                        ?: logos.firstOrNull { it.language == "en" }?.filePath
                                        ?: logos.firstOrNull()?.filePath
                                    
                                    details.logoPath = logoPath
                                } catch (e: Exception) {
                                }
                                
                                // Apply Xtream info
                                details.xtreamStreamId = movie.streamId
                                // Falls back to mp4 when the stream has no container extension.
                                details.xtreamExtension = movie.containerExtension ?: "mp4"
                                
                                resultsList.add(details)
                            }
                        } catch (e: Exception) {
                            // Gracefully skip failing item
                        }
                    }
                    // Replaces the whole list. Skipped or failed movies are absent, and the rest
                    // keep their category order.
                    _featuredMovies.value = resultsList
                }
            } catch (e: Exception) {
            } finally {
                _isLoading.value = false
            }
        }
    }

    companion object {
        /**
         * The lazy patterns remove each bracketed and parenthesized part separately, then only the
         * text before the first "|" is kept. Example: "Dune (2021) [HD] | EN" becomes "Dune (2021)
         * | EN", then "Dune   | EN", then "Dune".
         */
        internal fun cleanMovieName(name: String): String {
            var clean = name.replace(Regex("\\[.*?\\]"), "")
            clean = clean.replace(Regex("\\(.*?\\)"), "")
            return clean.split("|").first().trim()
        }
    }
}
