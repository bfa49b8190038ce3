/*
 * Series detail screen. On entry, and again whenever seriesId changes, it asks
 * SeriesDetailViewModel to fetch the series. It then renders the info, the TMDB backdrop and logo,
 * a season list and the selected season's episodes, all from the view model's flows. Choosing a
 * season goes back through selectSeason, and tapping an episode passes its id, extension and title
 * to onPlayEpisode.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
fun SeriesDetailScreen(
    seriesId: Int,
    seriesName: String?,
    onBackClick: () -> Unit,
    onPlayEpisode: (String, String, String) -> Unit,
    viewModel: SeriesDetailViewModel = viewModel()
) {
    // The effect is keyed on seriesId only, so a changed seriesName with the same id does not
    // fetch again.
    LaunchedEffect(seriesId) { viewModel.fetchSeriesDetail(seriesId, seriesName) }
    val seriesInfo by viewModel.seriesInfo.collectAsState()
    val tmdbBackdrop by viewModel.tmdbBackdrop.collectAsState()
    val tmdbLogo by viewModel.tmdbLogo.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedSeason by viewModel.selectedSeason.collectAsState()
    val episodes by viewModel.episodes.collectAsState()
    // The title prefers the fetched name, then the navigation argument, then an empty string, so a
    // title can show before loading finishes.
    val title = seriesInfo?.info?.name ?: seriesName ?: ""

    Surface(Modifier.fillMaxSize()) {
        Box {
            // The TMDB backdrop at original size wins. The provider's cover is used only when no
            // TMDB backdrop path is held, since tmdbImageUrl returns null only for a null path.
            Backdrop(tmdbImageUrl(tmdbBackdrop, "original") ?: seriesInfo?.info?.cover)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenHeader(title, onBackClick)
                // The logo image appears only once a TMDB logo path is known, and it is loaded at
                // w500.
                tmdbLogo?.let { AsyncImage(model = tmdbImageUrl(it, "w500"), contentDescription = "$title logo", modifier = Modifier.height(80.dp)) }
                seriesInfo?.info?.plot?.let { Text(it, Modifier.widthIn(max = 640.dp)) }
                if (isLoading) Text("Yükleniyor...")
                Row {
                    LazyColumn(Modifier.width(200.dp)) {
                        items(seriesInfo?.seasons.orEmpty()) { season ->
                            CategoryItem(season.name ?: "Sezon ${season.seasonNumber}", season.seasonNumber == selectedSeason) {
                                season.seasonNumber?.let { viewModel.selectSeason(it) }
                            }
                        }
                    }
                    LazyColumn {
                        items(episodes) { episode ->
                            Text(
                                "${episode.episodeNum ?: ""}. ${episode.title ?: ""}",
                                Modifier.fillMaxWidth().clickable {
                                    // A missing episode id is passed as an empty string, and the
                                    // extension defaults to mp4.
                                    onPlayEpisode(episode.id ?: "", episode.containerExtension ?: "mp4", episode.title ?: "")
                                }.padding(12.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
