/*
 * Loads the movie, series and live-stream catalogs once when the view model is created, keeps them
 * in private state, and filters them in memory as the query changes. The three catalog requests
 * run concurrently. When all have finished, the current query is applied again. The screen
 * observes only the query, the loading flag and the merged result list.
 */
package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.LiveStream
import com.example.safirplayer.data.model.MovieItem
import com.example.safirplayer.data.model.SeriesItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * Stays true from the start of the catalog load until all three requests have settled, whether
     * they succeed or fail.
     */
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching

    /**
     * These catalog lists are never exposed. Callers see only the filtered, wrapped entries in
     * results.
     */
    private val _movies = MutableStateFlow<List<MovieItem>>(emptyList())
    private val _series = MutableStateFlow<List<SeriesItem>>(emptyList())
    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())

    private val _results = MutableStateFlow<List<SearchResult>>(emptyList())
    val results: StateFlow<List<SearchResult>> = _results

    init {
        viewModelScope.launch {
            _isSearching.value = true
            try {
                // جلب جميع البيانات مرة واحدة عند بدء الشاشة
                val moviesJob = launch {
                    // Each request catches its own exception, so a failed catalog stays empty and
                    // the other two still load.
                    try {
                        _movies.value = RetrofitClient.xtreamInstance.getMovies(
                            SessionManager.username, SessionManager.password
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val seriesJob = launch {
                    try {
                        _series.value = RetrofitClient.xtreamInstance.getSeries(
                            SessionManager.username, SessionManager.password
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val liveJob = launch {
                    try {
                        _liveStreams.value = RetrofitClient.xtreamInstance.getLiveStreams(
                            SessionManager.username, SessionManager.password
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Waiting on all three jobs guarantees the catalogs are final before results are
                // recomputed. The join order does not matter.
                moviesJob.join()
                seriesJob.join()
                liveJob.join()
                // A query typed while the catalogs loaded is matched again against the full lists.
                onQueryChange(_searchQuery.value)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs in finally, so the flag is reset even if something after the requests
                // throws.
                _isSearching.value = false
            }
        }
    }

    /**
     * Filters only the lists already in memory; typing before the initial load finishes matches
     * against whatever has arrived so far, possibly nothing, and results are recomputed when the
     * load completes.
     */
    fun onQueryChange(query: String) {
        _searchQuery.value = query
        // A query shorter than two characters clears results without filtering. For example, "a"
        // yields an empty list, while "ab" is searched.
        if (query.length < 2) {
            _results.value = emptyList()
            return
        }

        // Items with a null name never match. Each category keeps at most 20 matches, so 35
        // matching movies contribute 20 and the combined list holds at most 60.
        val filteredMovies = _movies.value
            .filter { it.name?.contains(query, ignoreCase = true) == true }
            .take(20)
            .map { SearchResult.Movie(it) }

        val filteredSeries = _series.value
            .filter { it.name?.contains(query, ignoreCase = true) == true }
            .take(20)
            .map { SearchResult.Series(it) }

        val filteredLive = _liveStreams.value
            .filter { it.name?.contains(query, ignoreCase = true) == true }
            .take(20)
            .map { SearchResult.Live(it) }

        // Results are ordered as all movies, then series, then live streams.
        _results.value = filteredMovies + filteredSeries + filteredLive
    }
}
