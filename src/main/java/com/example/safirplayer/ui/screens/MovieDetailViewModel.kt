package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.TmdbMovie
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the last movie found. A lookup that finds nothing or fails keeps the previous value.
 */
class MovieDetailViewModel : ViewModel() {
    private val _movie = MutableStateFlow<TmdbMovie?>(null)
    val movie: StateFlow<TmdbMovie?> = _movie

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Looks the movie up by its TMDB id, or else by its panel name cleaned as the dashboard cleans
     * names; when TMDB knows nothing the movie stays null.
     */
    fun fetchDetails(tmdbId: Int?, movieName: String?) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cleanName = movieName?.let { DashboardViewModel.cleanMovieName(it) } ?: ""
                // A given id skips the search. Otherwise the first search hit is taken, and an
                // empty cleaned name sends no request.
                val id = tmdbId ?: if (cleanName.isEmpty()) null else RetrofitClient.tmdbInstance.searchMovie(cleanName).results.firstOrNull()?.id
                if (id != null) {
                    val details = RetrofitClient.tmdbInstance.getMovieDetails(id)
                    // Logo in Turkish, else English, else any; the details stay without one if this fails.
                    try {
                        val logos = RetrofitClient.tmdbInstance.getMovieImages(id).logos
                        details.logoPath = (logos.firstOrNull { it.language == "tr" } ?: logos.firstOrNull { it.language == "en" } ?: logos.firstOrNull())?.filePath
                    } catch (e: Exception) {
                    }
                    // Published only after the logo step, so the screen never shows the details
                    // first and the logo later.
                    _movie.value = details
                }
            } catch (e: Exception) {
                // A failing search or details call leaves movie unchanged; only the stack trace is
                // printed.
                e.printStackTrace()
            } finally {
                // Cleared on every path, including when no id was found.
                _isLoading.value = false
            }
        }
    }
}
