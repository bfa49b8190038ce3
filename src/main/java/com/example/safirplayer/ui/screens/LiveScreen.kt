/*
 * Shows live TV: a category list, the channels of the selected category, and a player with the
 * channel's EPG, or only the player in full screen. All state comes from LiveViewModel's flows,
 * and every action is a view model call: choosing a category, playing, favouriting, changing
 * channel or toggling full screen. The screen only renders state and forwards input. The same
 * player composable is placed either full size or in a 16:9 pane, and its view always shows the
 * view model's player.
 */
package com.example.safirplayer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.safirplayer.util.LogoMapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LiveScreen(
    initialStreamId: Int?,
    onBackClick: () -> Unit,
    viewModel: LiveViewModel = viewModel()
) {
    val categories by viewModel.categories.collectAsState()
    val streams by viewModel.streams.collectAsState()
    val favoriteIds by viewModel.favoriteIds.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val selectedStream by viewModel.selectedStream.collectAsState()
    val epgListings by viewModel.epgListings.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isFullScreen by viewModel.isFullScreen.collectAsState()
    // Remembered across recompositions, so the focus request below reaches the same player view.
    val playerFocus = remember { FocusRequester() }

    // A channel chosen on the dashboard or in search is opened once, full screen.
    LaunchedEffect(initialStreamId) { initialStreamId?.let { viewModel.playById(it) } }
    // Back leaves full screen first; only then does it leave the screen.
    BackHandler(enabled = isFullScreen) { viewModel.toggleFullScreen() }
    // Entering full screen moves focus to the player, so remote keys land on it rather than on
    // lists that are no longer shown.
    LaunchedEffect(isFullScreen) { if (isFullScreen) playerFocus.requestFocus() }

    // Channel keys of the remote reach this from whatever inside has the focus.
    Surface(Modifier.fillMaxSize().onKeyEvent { event ->
        val delta = when (event.key) {
            Key.ChannelUp -> 1
            Key.ChannelDown -> -1
            else -> 0
        }
        // Only key-down acts, so one press changes the channel once even though a key-up event
        // follows.
        if (delta != 0 && event.type == KeyEventType.KeyDown) viewModel.changeChannel(delta)
        // Returning true marks both the down and up events of a channel key as handled. Other keys
        // return false, so the rest of the hierarchy can still react to them.
        delta != 0
    }) {
        // A composable lambda, so both layouts share one player setup: the controller is hidden
        // and a tap toggles full screen. update attaches the view model's player on every
        // recomposition. onRelease detaches it from a view that leaves the composition, so
        // switching layouts does not leave an old view holding the player.
        val player = @Composable { modifier: Modifier ->
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                modifier = modifier.background(Color.Black).focusRequester(playerFocus).focusable().clickable { viewModel.toggleFullScreen() },
                onRelease = { it.player = null },
                update = { it.player = viewModel.player }
            )
        }
        if (isFullScreen) {
            player(Modifier.fillMaxSize())
        } else {
            Column {
                ScreenHeader("Canlı TV", onBackClick)
                Row {
                    LazyColumn(Modifier.width(220.dp)) {
                        items(categories) { category ->
                            CategoryItem("${category.categoryName} (${category.count})", category.categoryId == selectedCategoryId) {
                                // A category without an id cannot be selected.
                                category.categoryId?.let { viewModel.selectCategory(it) }
                            }
                        }
                    }
                    LazyColumn(Modifier.width(300.dp)) {
                        // Favourite ids are kept as strings, so each stream id is compared as
                        // text.
                        items(streams) { stream ->
                            val isFavorite = favoriteIds.contains(stream.streamId.toString())
                            // The channel that is playing is highlighted by comparing its stream
                            // id with selectedStream's.
                            Row(
                                Modifier.fillMaxWidth()
                                    .background(if (stream.streamId == selectedStream?.streamId) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                                    .clickable { viewModel.playStream(stream) }.padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AsyncImage(model = LogoMapper.getHighResLogo(stream.name, stream.streamIcon), contentDescription = null, modifier = Modifier.size(40.dp))
                                Text(stream.name ?: "", Modifier.weight(1f).padding(8.dp))
                                // The icon follows favoriteIds, so it changes only after
                                // toggleFavorite leads the view model to publish a new set.
                                IconButton(onClick = { viewModel.toggleFavorite(stream) }) {
                                    Icon(
                                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                        contentDescription = if (isFavorite) "Favorilerden çıkar" else "Favorilere ekle"
                                    )
                                }
                            }
                        }
                    }
                    Column(Modifier.padding(horizontal = 8.dp)) {
                        player(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                        Text(selectedStream?.name ?: "", style = MaterialTheme.typography.titleMedium)
                        if (isLoading) Text("Yükleniyor...")
                        // Remembered so it is not rebuilt for every row. It formats in the
                        // device's locale and time zone.
                        val time = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
                        LazyColumn {
                            // Date expects milliseconds, so the seconds are multiplied by 1000;
                            // for example, 1700000000 becomes 1700000000000. A missing timestamp
                            // counts as 0, the epoch, shown in local time.
                            items(epgListings) { listing ->
                                Text("${time.format(Date((listing.startTimestamp ?: 0L) * 1000))} - ${time.format(Date((listing.endTimestamp ?: 0L) * 1000))}  ${listing.title ?: ""}")
                            }
                        }
                    }
                }
            }
        }
    }
}
