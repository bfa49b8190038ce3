/*
 * Drives a live TV screen: it loads channel categories and streams through
 * RetrofitClient.xtreamInstance, publishes them as StateFlows, and plays the chosen channel in one
 * ExoPlayer owned by the view model. Control runs from init to fetchCategories, which picks a
 * default category; that category's fetch fills the stream list and starts its first channel if
 * nothing is playing yet, and each playStream then loads that channel's guide listings. Late
 * network answers check the selected category id before writing, and several coroutines share the
 * single isLoading flag. Credentials and favourites are read from SessionManager on every call.
 */
package com.example.safirplayer.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.EpgListing
import com.example.safirplayer.data.model.LiveCategory
import com.example.safirplayer.data.model.LiveStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LiveViewModel(application: Application) : AndroidViewModel(application) {

    private val _categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    val categories: StateFlow<List<LiveCategory>> = _categories

    private val _streams = MutableStateFlow<List<LiveStream>>(emptyList())
    val streams: StateFlow<List<LiveStream>> = _streams

    /**
     * Starts from the favourites stored in SessionManager when the view model is built;
     * toggleFavorite keeps both in step afterwards.
     */
    private val _favoriteIds = MutableStateFlow<Set<String>>(SessionManager.favoriteChannelIds)
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId

    private val _selectedStream = MutableStateFlow<LiveStream?>(null)
    val selectedStream: StateFlow<LiveStream?> = _selectedStream
    
    private val _epgListings = MutableStateFlow<List<EpgListing>>(emptyList())
    val epgListings: StateFlow<List<EpgListing>> = _epgListings

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isFullScreen = MutableStateFlow(false)
    val isFullScreen: StateFlow<Boolean> = _isFullScreen

    /**
     * Shared by every media request the player makes: redirects between http and https are
     * followed, and each request asks the server to close the connection.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Safran/1.0 (Android TV; Eprox)")
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(mapOf("Connection" to "close"))
    
    /**
     * With playWhenReady on, each prepare in playStream starts playback by itself. Playback errors
     * are only printed, so the selected stream and full-screen state stay as they were.
     */
    val player: ExoPlayer = ExoPlayer.Builder(application)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setWakeMode(C.WAKE_MODE_NETWORK) // Hold CPU and Wi-Fi locks during playback
        .build().apply {
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    error.printStackTrace()
                }
            })
        }

    init {
        fetchCategories()
    }

    fun fetchCategories() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cats = RetrofitClient.xtreamInstance.getLiveCategories(SessionManager.username, SessionManager.password)
                val finalCats = mutableListOf<LiveCategory>()
                val favCount = SessionManager.favoriteChannelIds.size
                // A local "favorites" entry always sits at index 0, ahead of the server's
                // categories, with its count taken from the stored favourites.
                finalCats.add(LiveCategory("favorites", "FAVORİLER", 0, favCount))
                finalCats.addAll(cats)
                
                _categories.value = finalCats
                
                if (_selectedCategoryId.value == null && finalCats.isNotEmpty()) {
                    // Only on the first load: stored favourites win; otherwise index 1, the first
                    // server category, is used, and if the server sent none, index 0 falls back to
                    // favourites. For example, server categories [A, B] with no favourites select
                    // A.
                    val defaultCat = if (SessionManager.favoriteChannelIds.isNotEmpty()) "favorites"
                                     else finalCats.getOrNull(1)?.categoryId ?: finalCats[0].categoryId
                        
                    selectCategory(defaultCat!!)
                }

                // Fetch all streams once to fill in per-category counts
                launch {
                    try {
                        val allStreams = RetrofitClient.xtreamInstance.getLiveStreams(SessionManager.username, SessionManager.password)
                        val countMap = allStreams.groupBy { it.categoryId }.mapValues { it.value.size }
                        val updatedCats = _categories.value.map { cat ->
                            if (cat.categoryId != "favorites") cat.copy(count = countMap[cat.categoryId] ?: 0) else cat
                        }
                        _categories.value = updatedCats
                    } catch (e: Exception) { /* Ignore background count error */ }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A category selected above has its own fetch clear the flag when its channels arrive.
                if (_selectedCategoryId.value == null) _isLoading.value = false
            }
        }
    }

    fun selectCategory(categoryId: String) {
        _selectedCategoryId.value = categoryId
        fetchStreams(categoryId)
    }

    /**
     * Favourites have no server category, so they are built locally from the full stream list
     * instead.
     */
    private fun fetchStreams(categoryId: String) {
        if (categoryId == "favorites") {
            loadFavoriteStreams()
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Fetch current category name to use as a filter
                val targetCategoryName = _categories.value.find { it.categoryId == categoryId }?.categoryName?.trim() ?: ""
                
                val allStreams = RetrofitClient.xtreamInstance.getLiveStreams(SessionManager.username, SessionManager.password, categoryId = categoryId)
                
                // Filter out header rows and promo entries
                val filteredItems = allStreams.filter { stream ->
                    val name = stream.name?.trim() ?: ""
                    val nameLower = name.lowercase()
                    
                    // For a category named "Sports", streams named "sports", "--- News ---" or
                    // "[HD]" are all treated as headers and removed.
                    val isHeader = name.equals(targetCategoryName, ignoreCase = true) || 
                                   name.contains("---") || 
                                   (name.startsWith("[") && name.endsWith("]"))
                    // Matching is on the lowercased name, so any case of these substrings removes
                    // the stream.
                    val isTrailer = nameLower.contains("tanıtım") || nameLower.contains("intro") || nameLower.contains("reklam")
                    
                    !isHeader && !isTrailer
                }
                
                // An answer for a category that is no longer selected comes too late and is dropped.
                if (_selectedCategoryId.value != categoryId) return@launch
                _streams.value = filteredItems
                
                // Autoplay happens only while no channel has ever been chosen; later category
                // changes keep the current channel playing.
                if (_selectedStream.value == null && filteredItems.isNotEmpty()) {
                    playStream(filteredItems.first())
                }
            } catch (e: Exception) {
                // Only the selected category's list is cleared, so a failed request for a category
                // the user already left does not wipe the current list.
                if (_selectedCategoryId.value == categoryId) _streams.value = emptyList()
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Choosing the channel that is already playing does not restart it; unless startFullScreen is
     * set, it just switches to full screen. Once full screen is on, new channels stay in full
     * screen.
     */
    fun playStream(stream: LiveStream, startFullScreen: Boolean = false) {
        try {
            if (_selectedStream.value?.streamId == stream.streamId && !startFullScreen) {
                _isFullScreen.value = true
                return
            }
            
            _selectedStream.value = stream
            if (startFullScreen || _isFullScreen.value) {
                _isFullScreen.value = true
            }

            val rawUrl = "${SessionManager.baseUrl}/live/${SessionManager.username}/${SessionManager.password}/${stream.streamId}.m3u8"

            // The old item is stopped and removed before the new URL is set, so the player only
            // ever holds one channel.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(rawUrl))
            player.prepare()
            
            // A stream with no id asks for the guide of id 0.
            fetchEpg(stream.streamId ?: 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used when only an id is known; the id is looked up in the full stream list, so the match
     * ignores the selected category.
     */
    fun playById(streamId: Int) {
        // Enter full screen before the channel lookup finishes
        _isFullScreen.value = true
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Fetch all streams to find the channel by ID
                val allStreams = RetrofitClient.xtreamInstance.getLiveStreams(SessionManager.username, SessionManager.password)
                val stream = allStreams.find { it.streamId == streamId }
                // If no stream has this id, nothing plays and full screen stays on; only a failed
                // request turns it back off.
                if (stream != null) {
                    playStream(stream, startFullScreen = true)
                }
            } catch (e: Exception) {
                _isFullScreen.value = false
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    private var epgJob: Job? = null
    private fun fetchEpg(streamId: Int) {
        // Cancelling the earlier request keeps a slower answer for the previous channel from
        // replacing the new channel's listings.
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            try {
                val epgResponse = RetrofitClient.xtreamInstance.getShortEpg(
                    username = SessionManager.username,
                    password = SessionManager.password,
                    streamId = streamId
                )
                
                // Timeshift offset in seconds added to non-zero listing times
                val offsetSecs = 0L
                
                val processed = epgResponse.epgListings.map { item ->
                    val title = decodeBase64(item.title ?: "")
                    val desc = decodeBase64(item.description ?: "")
                    // Only positive times are shifted; missing or zero times become 0. With the
                    // offset at 0, a start of 1000 stays 1000.
                    val start = if ((item.startTimestamp ?: 0L) > 0L) (item.startTimestamp ?: 0L) + offsetSecs else (item.startTimestamp ?: 0L)
                    val end = if ((item.endTimestamp ?: 0L) > 0L) (item.endTimestamp ?: 0L) + offsetSecs else (item.endTimestamp ?: 0L)
                    item.copy(title = title, description = desc, startTimestamp = start, endTimestamp = end)
                }
                _epgListings.value = processed
            } catch (e: Exception) {
                _epgListings.value = emptyList()
            }
        }
    }

    /**
     * Guide titles and descriptions are decoded as Base64 into UTF-8 text; any input that fails to
     * decode is returned unchanged, and an empty string stays empty.
     */
    internal fun decodeBase64(input: String): String {
        return try {
            val decoded = android.util.Base64.decode(input, android.util.Base64.DEFAULT)
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            input
        }
    }

    fun toggleFullScreen() {
        _isFullScreen.value = !_isFullScreen.value
    }

    /**
     * Favourites are stored as string ids; a stream with no id cannot be toggled. SessionManager
     * is updated before the flow, so any reload below reads the new set.
     */
    fun toggleFavorite(stream: LiveStream) {
        val streamId = stream.streamId?.toString() ?: return
        val current = _favoriteIds.value.toMutableSet()
        if (current.contains(streamId)) {
            current.remove(streamId)
        } else {
            current.add(streamId)
        }
        SessionManager.favoriteChannelIds = current
        _favoriteIds.value = current
        
        // Refresh the current list if we are in the favorites view
        if (_selectedCategoryId.value == "favorites") {
            loadFavoriteStreams()
        }
    }

    /**
     * Always fetches the full stream list and keeps those whose id, as a string, is in the stored
     * favourites, which are read when the answer arrives.
     */
    private fun loadFavoriteStreams() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val allStreams = RetrofitClient.xtreamInstance.getLiveStreams(SessionManager.username, SessionManager.password)
                val favIds = SessionManager.favoriteChannelIds
                val filtered = allStreams.filter { favIds.contains(it.streamId.toString()) }
                // A late answer after the user left the favourites view is dropped.
                if (_selectedCategoryId.value != "favorites") return@launch
                _streams.value = filtered
                
                if (_selectedStream.value == null && filtered.isNotEmpty()) {
                    playStream(filtered.first())
                }
            } catch (e: Exception) {
                if (_selectedCategoryId.value == "favorites") _streams.value = emptyList()
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Steps through the currently shown list, for example with delta +1 or -1. If the playing
     * channel is not in that list, or the list is empty, nothing happens.
     */
    fun changeChannel(delta: Int) {
        val list = _streams.value
        val currentIndex = list.indexOfFirst { it.streamId == _selectedStream.value?.streamId }
        if (currentIndex != -1) {
            // In a list of 5 at index 4, delta +1 gives 5, clamped to 4.
            val nextIndex = (currentIndex + delta).coerceIn(0, list.size - 1)
            // At either end that is the current channel, which stays as it is.
            if (nextIndex != currentIndex) playStream(list[nextIndex])
        }
    }

    /**
     * The player holds wake locks and network resources, so it is stopped and released here,
     * before the view model is cleared.
     */
    override fun onCleared() {
        player.stop()
        player.clearMediaItems()
        player.release()
        super.onCleared()
    }
}
