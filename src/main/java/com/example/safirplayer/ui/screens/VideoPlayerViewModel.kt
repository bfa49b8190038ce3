/*
 * Holds one ExoPlayer for the player screen. playMovie and playSeries build a stream URL from
 * SessionManager, load it at a start position and play it. A listener pushes each track update
 * into tracks, which the UI can use to call the track-selection methods. A coroutine saves
 * progress every five seconds while playing, and onCleared releases the player.
 */
package com.example.safirplayer.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.safirplayer.data.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VideoPlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the player first reports tracks, then replaced on every onTracksChanged.
     */
    private val _tracks = MutableStateFlow<Tracks?>(null)
    val tracks: StateFlow<Tracks?> = _tracks

    /**
     * -1 means no stream has been started, so the progress loop skips saving.
     */
    private var currentStreamId = -1

    /**
     * Every media load goes through this factory, so each request sends Connection: close and may
     * follow redirects between http and https.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Safran/1.0 (Android TV; Eprox)")
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(mapOf("Connection" to "close"))

    val player: ExoPlayer = ExoPlayer.Builder(application)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .setSeekBackIncrementMs(3 * 60 * 1000L)
        .setSeekForwardIncrementMs(3 * 60 * 1000L)
        .build().apply {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setSelectUndeterminedTextLanguage(true)
                .build()
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onTracksChanged(tracks: Tracks) {
                    _tracks.value = tracks
                }
            })
        }

    init {
        startProgressTracker()
    }

    private fun startProgressTracker() {
        viewModelScope.launch {
            while (true) {
                // Paused or unstarted playback writes nothing; the loop ends when viewModelScope
                // is cancelled after onCleared.
                if (player.isPlaying && currentStreamId != -1) {
                    SessionManager.saveProgress(currentStreamId, player.currentPosition, player.duration)
                }
                delay(5000)
            }
        }
    }
    
    fun playMovie(streamId: Int, extension: String, startPosition: Long = 0L) {
        currentStreamId = streamId
        // For stream 42 with extension mkv, the path ends in /movie/<username>/<password>/42.mkv.
        val uri = "${SessionManager.baseUrl}/movie/${SessionManager.username}/${SessionManager.password}/$streamId.$extension"
        // startPosition is in milliseconds and replaces whatever item was loaded before.
        player.setMediaItem(MediaItem.fromUri(uri), startPosition)
        player.prepare()
        player.play()
    }

    fun playSeries(streamId: Int, extension: String, startPosition: Long = 0L) {
        currentStreamId = streamId
        // Same URL shape as playMovie but under /series/.
        val uri = "${SessionManager.baseUrl}/series/${SessionManager.username}/${SessionManager.password}/$streamId.$extension"
        player.setMediaItem(MediaItem.fromUri(uri), startPosition)
        player.prepare()
        player.play()
    }

    fun switchTrack(trackGroup: TrackGroup, trackIndex: Int) {
        // trackIndex indexes into trackGroup; this replaces any earlier override for that group's
        // track type.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(TrackSelectionOverride(trackGroup, trackIndex))
            .build()
    }

    /**
     * trackType is a C.TRACK_TYPE_* value; overrides set by switchTrack are kept and apply again
     * after enableTrackType.
     */
    fun disableTrackType(trackType: Int) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(trackType, true)
            .build()
    }

    fun enableTrackType(trackType: Int) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(trackType, false)
            .build()
    }

    /**
     * Stops and clears before release, because the player cannot be used after release.
     */
    override fun onCleared() {
        player.stop()
        player.clearMediaItems()
        player.release()
        super.onCleared()
    }
}
