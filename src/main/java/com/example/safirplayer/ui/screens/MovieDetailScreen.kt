/*
 * Shows a movie's TMDB details over its backdrop, with a play button when a panel stream is known.
 * MovieDetailViewModel looks the details up by TMDB id, or else by the panel name. Until they
 * arrive, the passed name serves as the title.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

@Composable
fun MovieDetailScreen(
    tmdbId: Int?,
    movieName: String?,
    streamId: Int?,
    extension: String?,
    onBackClick: () -> Unit,
    onPlayClick: (Int, String, String) -> Unit,
    viewModel: MovieDetailViewModel = viewModel()
) {
    // Keyed on id and name, so opening a different movie starts a new fetch while recompositions
    // for the same movie do not.
    LaunchedEffect(tmdbId, movieName) { viewModel.fetchDetails(tmdbId, movieName) }
    val movie by viewModel.movie.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val title = movie?.title ?: movieName ?: ""

    Surface(Modifier.fillMaxSize()) {
        Box {
            Backdrop(tmdbImageUrl(movie?.backdropPath, "original"))
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                ScreenHeader(title, onBackClick)
                movie?.logoPath?.let {
                    AsyncImage(model = tmdbImageUrl(it, "w500"), contentDescription = "$title logo", modifier = Modifier.height(80.dp))
                }
                // Joins only the parts that exist. For example, no release date, a vote of 7.84
                // and the genre Drama give "★ 7.8  •  Drama". format uses the device locale, so
                // the decimal separator may be a comma.
                movie?.let { details ->
                    Text(
                        listOfNotNull(
                            details.releaseDate?.take(4),
                            details.voteAverage?.let { "★ %.1f".format(it) },
                            details.genres?.mapNotNull { it.name }?.joinToString(", ")
                        ).joinToString("  •  ")
                    )
                    Text(details.overview ?: "", Modifier.widthIn(max = 640.dp), style = MaterialTheme.typography.bodyLarge)
                }
                if (isLoading) Text("Yükleniyor...")
                // Playing needs only the stream id passed in, so it works even when TMDB found
                // nothing. mp4 is the default extension.
                streamId?.let {
                    Button(onClick = { onPlayClick(it, extension ?: "mp4", title) }) { Text("İzle") }
                }
            }
        }
    }
}
