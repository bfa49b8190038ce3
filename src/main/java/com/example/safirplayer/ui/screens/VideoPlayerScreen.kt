/*
 * Plays one stream full-screen through the view model's shared player. It first checks for saved
 * progress: if there is any, it asks whether to resume; otherwise it starts playback at once.
 * Playback starts through playMovie or playSeries, chosen by isMovie. The embedded PlayerView only
 * renders that player. The player is stopped and cleared when the host pauses or stops, and again
 * when the screen leaves composition.
 */
package com.example.safirplayer.ui.screens

import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.safirplayer.R
import com.example.safirplayer.data.SessionManager

@Composable
fun VideoPlayerScreen(
    streamId: Int,
    extension: String,
    title: String,
    isMovie: Boolean = true,
    viewModel: VideoPlayerViewModel = viewModel(),
    onBackClick: () -> Unit
) {
    // Kept with remember, not rememberSaveable, so the pending dialog and position are lost on a
    // configuration change.
    var showResumeDialog by remember { mutableStateOf(false) }
    var savedProgress by remember { mutableLongStateOf(0L) }

    // Keyed on streamId, so the check reruns only for a different stream. For example, a saved
    // progress of 0 skips the dialog and calls play without a start position.
    LaunchedEffect(streamId) {
        val progress = SessionManager.getProgress(streamId)
        if (progress > 0) {
            savedProgress = progress
            showResumeDialog = true
        } else {
            if (isMovie) {
                viewModel.playMovie(streamId, extension)
            } else {
                viewModel.playSeries(streamId, extension)
            }
        }
    }

    // Force stop and cleanup streams internally using lifecycle
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP || event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) {
                // This also fires on ON_PAUSE. After returning, playback stays empty, because the
                // LaunchedEffect above does not rerun for the same streamId.
                viewModel.player.stop()
                viewModel.player.clearMediaItems()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed first, so it cannot fire after disposal. Then the player is
        // stopped for good.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.player.stop()
            viewModel.player.clearMediaItems()
        }
    }

    // Registered but disabled, so the system back behaviour applies
    BackHandler(enabled = false) {
        onBackClick()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { context ->
                val themedContext = ContextThemeWrapper(context, R.style.PlayerTheme)
                PlayerView(themedContext).apply {
                    // The factory runs once. The update block below reassigns the same player on
                    // each recomposition, and onRelease detaches it so the released view no longer
                    // references it.
                    player = viewModel.player
                    useController = true
                    setShowSubtitleButton(true)
                    setControllerAutoShow(true)
                    setControllerHideOnTouch(true)
                    // With hide-on-touch and auto-show enabled, the controller disappears after
                    // 5000 ms without interaction.
                    controllerShowTimeoutMs = 5000
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
            update = { it.player = viewModel.player }
        )
    }

    // Each choice hides the dialog before acting. Restart passes 0L explicitly, and cancel leaves
    // through onBackClick without starting playback.
    if (showResumeDialog) {
        ResumePlaybackDialog(
            onResume = {
                showResumeDialog = false
                if (isMovie) {
                    viewModel.playMovie(streamId, extension, savedProgress)
                } else {
                    viewModel.playSeries(streamId, extension, savedProgress)
                }
            },
            onRestart = {
                showResumeDialog = false
                if (isMovie) {
                    viewModel.playMovie(streamId, extension, 0L)
                } else {
                    viewModel.playSeries(streamId, extension, 0L)
                }
            },
            onCancel = {
                showResumeDialog = false
                onBackClick()
            }
        )
    }
}
