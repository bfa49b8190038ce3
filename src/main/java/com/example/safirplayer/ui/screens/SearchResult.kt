/*
 * Wraps a live stream, movie or series item in one sealed type, so one list can mix all three and
 * be matched exhaustively with `when`.
 */
package com.example.safirplayer.ui.screens

import com.example.safirplayer.data.model.LiveStream
import com.example.safirplayer.data.model.MovieItem
import com.example.safirplayer.data.model.SeriesItem

sealed class SearchResult {
    data class Live(val item: LiveStream) : SearchResult()
    data class Movie(val item: MovieItem) : SearchResult()
    data class Series(val item: SeriesItem) : SearchResult()
}
