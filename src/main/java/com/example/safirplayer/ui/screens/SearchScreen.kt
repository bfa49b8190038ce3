/*
 * Search screen. The text field sends each edit to SearchViewModel.onQueryChange, and the screen
 * renders the view model's query, searching flag and mixed result list. Each result is matched by
 * kind (movie, series or live) and drawn by ResultRow with a kind label, an image and the name. A
 * tap routes to the matching callback with the ids that route needs.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.safirplayer.util.LogoMapper

@Composable
fun SearchScreen(
    onBackClick: () -> Unit,
    onMovieClick: (Int, String, String) -> Unit,
    onSeriesClick: (Int, String) -> Unit,
    onLiveClick: (Int) -> Unit,
    viewModel: SearchViewModel = viewModel()
) {
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val results by viewModel.results.collectAsState()

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            ScreenHeader("Ara", onBackClick)
            // The field's value comes from the view model's flow, not local state, so the text
            // shown is whatever the view model holds after onQueryChange.
            OutlinedTextField(
                searchQuery, viewModel::onQueryChange, Modifier.width(480.dp),
                label = { Text("Film, dizi veya kanal") }, singleLine = true
            )
            if (isSearching) Text("Yükleniyor...")
            LazyColumn {
                items(results) { result ->
                    when (result) {
                        is SearchResult.Movie -> ResultRow("Film", result.item.name, result.item.streamIcon) {
                            // As on the movies screen, missing fields fall back to 0, "mp4" and an
                            // empty name.
                            onMovieClick(result.item.streamId ?: 0, result.item.containerExtension ?: "mp4", result.item.name ?: "")
                        }
                        is SearchResult.Series -> ResultRow("Dizi", result.item.name, result.item.cover) {
                            // A series needs only its id, or 0 when it has none, and its name.
                            onSeriesClick(result.item.seriesId ?: 0, result.item.name ?: "")
                        }
                        is SearchResult.Live -> ResultRow("Canlı", result.item.name, LogoMapper.getHighResLogo(result.item.name, result.item.streamIcon)) {
                            onLiveClick(result.item.streamId ?: 0)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ResultRow(kind: String, name: String?, imageUrl: String?, onClick: () -> Unit) {
    // The fixed 48 dp thumbnail and 72 dp kind column keep names aligned across rows, whatever the
    // kind.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.size(48.dp))
        Text(kind, Modifier.width(72.dp).padding(horizontal = 8.dp), style = MaterialTheme.typography.labelLarge)
        Text(name ?: "")
    }
}
