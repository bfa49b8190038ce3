/*
 * Draws the home screen: navigation buttons, a horizontally scrolling row of featured movie cards
 * and a row of live channel previews, all read from DashboardViewModel's state flows. The screen
 * keeps no state of its own, and every tap is handed up through a callback, so the caller decides
 * where to navigate. A featured card offers playback only when it carries a panel stream id. The
 * heading of the live row depends on whether the previews are the user's favourites.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.safirplayer.data.model.DashboardLivePreview
import com.example.safirplayer.data.model.TmdbMovie
import com.example.safirplayer.ui.theme.CardBackground
import com.example.safirplayer.util.LogoMapper

@Composable
fun DashboardScreen(
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onLiveClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onViewAllCollectionClick: (Int, String, Int?, String?) -> Unit,
    onPlayStream: (Int, String, String) -> Unit,
    onLiveChannelClick: (Int, String) -> Unit,
    viewModel: DashboardViewModel = viewModel()
) {
    // collectAsState recomposes the screen whenever the view model publishes a new list or flag.
    val featuredMovies by viewModel.featuredMovies.collectAsState()
    val livePreviews by viewModel.livePreviews.collectAsState()
    val isShowingFavorites by viewModel.isShowingFavorites.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onLiveClick) { Text("Canlı TV") }
                Button(onClick = onMoviesClick) { Text("Filmler") }
                Button(onClick = onSeriesClick) { Text("Diziler") }
                OutlinedButton(onClick = onSearchClick) { Text("Ara") }
                OutlinedButton(onClick = onSettingsClick) { Text("Ayarlar") }
            }
            Text("Öne Çıkan Filmler", style = MaterialTheme.typography.titleLarge)
            // The loading text sits above the row rather than replacing it, so cards that are
            // already loaded stay visible.
            if (isLoading) Text("Yükleniyor...")
            // Each row has its own remembered scroll state, so scrolling one row does not move the
            // other.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                featuredMovies.forEach { movie ->
                    FeaturedMovieCard(movie, onViewAllCollectionClick, onPlayStream)
                }
            }
            // Only the heading depends on isShowingFavorites; the view model decides which
            // channels fill the row.
            Text(if (isShowingFavorites) "Favori Kanallar" else "Canlı Yayınlar", style = MaterialTheme.typography.titleLarge)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                livePreviews.forEach { preview -> LivePreviewCard(preview, onLiveChannelClick) }
            }
        }
    }
}

@Composable
private fun FeaturedMovieCard(
    movie: TmdbMovie,
    onViewAllCollectionClick: (Int, String, Int?, String?) -> Unit,
    onPlayStream: (Int, String, String) -> Unit
) {
    val title = movie.title ?: ""
    Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The Box stacks its children: the backdrop fills it, and the logo, added after it, is
        // drawn on top at the bottom start.
        Box(Modifier.fillMaxWidth().height(158.dp).background(CardBackground), contentAlignment = Alignment.BottomStart) {
            AsyncImage(
                model = tmdbImageUrl(movie.backdropPath ?: movie.posterPath),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // logoPath is set only by the app, so a movie with no chosen logo shows the backdrop
            // alone.
            movie.logoPath?.let {
                AsyncImage(model = tmdbImageUrl(it, "w300"), contentDescription = "$title logo", modifier = Modifier.width(140.dp).padding(8.dp))
            }
        }
        Text(title, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A movie without a panel stream can still show its details, but has nothing to play.
            movie.xtreamStreamId?.let { streamId ->
                Button(onClick = { onPlayStream(streamId, movie.xtreamExtension ?: "mp4", title) }) { Text("İzle") }
            }
            // Passes the TMDB id and title together with the stream id and extension, which may be
            // null, so details can be opened even for a movie that has nothing to play.
            OutlinedButton(onClick = { onViewAllCollectionClick(movie.id, title, movie.xtreamStreamId, movie.xtreamExtension) }) { Text("Detaylar") }
        }
    }
}

@Composable
private fun LivePreviewCard(preview: DashboardLivePreview, onLiveChannelClick: (Int, String) -> Unit) {
    // The padding is applied after background and clickable, so both the card colour and the touch
    // area include the padded edge.
    Column(
        Modifier.width(220.dp).background(CardBackground).clickable { onLiveChannelClick(preview.streamId, preview.channelName) }.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        AsyncImage(model = LogoMapper.getHighResLogo(preview.channelName, preview.streamIcon), contentDescription = null, modifier = Modifier.height(48.dp))
        Text(preview.channelName, style = MaterialTheme.typography.titleMedium, color = Color.White)
        Text(preview.currentProgramTitle, color = Color.White)
        // The lambda form reads progressPercentage when the bar is drawn. A value of 0.5 fills
        // half the bar.
        LinearProgressIndicator(progress = { preview.progressPercentage }, modifier = Modifier.fillMaxWidth())
    }
}
