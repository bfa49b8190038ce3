package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.SeriesCategory
import com.example.safirplayer.data.model.SeriesItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SeriesViewModel : ViewModel() {
    private val _categories = MutableStateFlow<List<SeriesCategory>>(emptyList())
    val categories: StateFlow<List<SeriesCategory>> = _categories

    private val _series = MutableStateFlow<List<SeriesItem>>(emptyList())
    val series: StateFlow<List<SeriesItem>> = _series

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
                val cats = RetrofitClient.xtreamInstance.getSeriesCategories(
                    SessionManager.username,
                    SessionManager.password
                )
                _categories.value = cats
                if (cats.isNotEmpty()) {
                    // Selecting the first category starts its own load, so the series list is
                    // filled without user action; an empty category list leaves it empty.
                    selectCategory(cats[0].categoryId)
                }

                // Fill in per-category item counts in the background; the full list is cached for five minutes
                launch {
                    val currentTime = System.currentTimeMillis()
                    // Cache is reused only when present, the same account's and younger than
                    // CACHE_DURATION_MS (five minutes, as for movies); it lives in the companion
                    // object, so it is shared across instances of this class.
                    val allSeries = if (cachedAllSeries != null && cachedUsername == SessionManager.username && currentTime - lastFetchTime < MoviesViewModel.CACHE_DURATION_MS) {
                        cachedAllSeries!!
                    } else {
                        try {
                            val result = RetrofitClient.xtreamInstance.getSeries(
                                SessionManager.username,
                                SessionManager.password
                            )
                            cachedAllSeries = result
                            cachedUsername = SessionManager.username
                            lastFetchTime = currentTime
                            result
                        } catch (e: Exception) { return@launch }
                    }

                    try {
                        // Categories with no matching series get a count of 0, not null.
                        val counts = allSeries.groupBy { it.categoryId }.mapValues { it.value.size }
                        // Reads _categories again rather than using cats, so it applies to
                        // whatever list is current when the counts arrive.
                        val updatedCats = _categories.value.map { category ->
                            val newCount = counts[category.categoryId] ?: 0
                            category.copy(itemCount = newCount)
                        }
                        _categories.value = updatedCats
                    } catch (e: Exception) {}
                }

            } catch (e: Exception) {
            } finally {
                // A category selected above has its fetchSeries clear the flag when its series arrive.
                if (_selectedCategoryId.value == null) _isLoading.value = false
            }
        }
    }

    fun selectCategory(categoryId: String) {
        _selectedCategoryId.value = categoryId
        fetchSeries(categoryId)
    }

    /**
     * Each call launches independently; a response for a category no longer selected is dropped.
     */
    private fun fetchSeries(categoryId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val res = RetrofitClient.xtreamInstance.getSeries(
                    SessionManager.username,
                    SessionManager.password,
                    categoryId = categoryId
                )
                if (_selectedCategoryId.value != categoryId) return@launch
                _series.value = res
            } catch (e: Exception) {
                if (_selectedCategoryId.value == categoryId) _series.value = emptyList()
            } finally {
                // Shared by overlapping fetches, so whichever finishes first clears the loading
                // flag.
                _isLoading.value = false
            }
        }
    }

    companion object {
        private var cachedAllSeries: List<SeriesItem>? = null
        private var cachedUsername: String? = null
        private var lastFetchTime: Long = 0
    }
}
