package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.MovieCategory
import com.example.safirplayer.data.model.MovieItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds category, movie and loading state for the movies screen; categories load on construction,
 * then one category is auto-selected.
 */
class MoviesViewModel : ViewModel() {

    private val _categories = MutableStateFlow<List<MovieCategory>>(emptyList())
    val categories: StateFlow<List<MovieCategory>> = _categories

    private val _movies = MutableStateFlow<List<MovieItem>>(emptyList())
    val movies: StateFlow<List<MovieItem>> = _movies

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    init {
        fetchCategories()
    }

    fun fetchCategories() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Fetch categories immediately
                val cats = RetrofitClient.xtreamInstance.getMovieCategories(
                    SessionManager.username, SessionManager.password
                )
                _categories.value = cats

                // Pick the 8th category (index 7), or the first if fewer exist
                if (cats.isNotEmpty()) {
                     // Index 7 needs at least 8 entries; with 1 to 7 categories the first is used
                     // instead.
                     val targetCat = if (cats.size >= 8) cats[7] else cats[0]
                     selectCategory(targetCat.categoryId)
                }

                // Fetch all movies in the background for the per-category counts
                launch {
                    try {
                        // Check cache first
                        val currentTime = System.currentTimeMillis()
                        val allMovies = if (cachedAllMovies != null && cachedUsername == SessionManager.username && currentTime - lastFetchTime < CACHE_DURATION_MS) {
                            cachedAllMovies!!
                        } else {
                            val list = RetrofitClient.xtreamInstance.getMovies(
                                SessionManager.username, SessionManager.password
                            )
                            cachedAllMovies = list
                            cachedUsername = SessionManager.username
                            lastFetchTime = currentTime
                            list
                        }
                        
                        val countMap = allMovies.groupBy { it.categoryId }.mapValues { it.value.size }
                        
                        // Update counts
                        val updatedCats = _categories.value.map { cat ->
                            cat.copy(size = countMap[cat.categoryId] ?: 0)
                        }
                        // Rebuilt from the current value, so categories with no movies end up with
                        // size 0.
                        _categories.value = updatedCats
                    } catch (e: Exception) {
                        // Background fetch failed, ignore
                    }
                }
            } catch (e: Exception) {
                // Errors are ignored
            } finally {
                // Also runs when categories fail; once a category is selected, its fetchMovies
                // clears the flag when its movies arrive.
                if (_selectedCategoryId.value == null) _isLoading.value = false
            }
        }
    }

    fun selectCategory(categoryId: String) {
        _selectedCategoryId.value = categoryId
        fetchMovies(categoryId)
    }

    private fun fetchMovies(categoryId: String) {
        viewModelScope.launch {
            // Overlapping fetches share this flag, so the first to finish clears it while others
            // still run.
            _isLoading.value = true
            try {
                // Fetch only the selected category's movies
                val result = RetrofitClient.xtreamInstance.getMovies(
                    SessionManager.username,
                    SessionManager.password,
                    categoryId = categoryId
                )
                // An answer for a category that is no longer selected comes too late and is dropped.
                if (_selectedCategoryId.value != categoryId) return@launch
                _movies.value = result
            } catch (e: Exception) {
                // A failed request empties the list, so another category's movies aren't shown.
                if (_selectedCategoryId.value == categoryId) _movies.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    companion object {
        /**
         * Shared by every instance in the process, so a new view model within the window skips the
         * full download.
         */
        private var cachedAllMovies: List<MovieItem>? = null
        /** The account whose list is cached; another account's login fetches its own. */
        private var cachedUsername: String? = null
        private var lastFetchTime: Long = 0L
        /**
         * 5 * 60 * 1000 = 300000 ms; the full movie list is reused across instances while younger
         * than this. SeriesViewModel keeps its full series list for the same time.
         */
        internal const val CACHE_DURATION_MS = 5 * 60 * 1000 // 5 minutes
    }
}
