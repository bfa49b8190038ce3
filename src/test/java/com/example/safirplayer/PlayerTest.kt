/*
 * Playback start-position tests. A movie without saved progress starts at zero. Saved progress
 * brings up the resume dialog, whose three choices resume, restart or cancel. SessionManager
 * discards progress near the end but keeps it when the duration is unknown.
 */
package com.example.safirplayer

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.example.safirplayer.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerTest : ScreenTest() {
    private fun playMaviGece() {
        waitForText("Mavi Gece")
        // Mavi Gece is the first featured movie, so its play button is the first.
        compose.onAllNodesWithText("İzle")[0].performClick()
    }

    @Test
    fun movieWithoutProgressStartsAtZero() {
        start()
        playMaviGece()
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2010.mkv")
        assertEquals(0L, player()!!.currentPosition)
    }

    @Test
    fun savedProgressOffersResumeRestartAndCancel() {
        SessionManager.init(ApplicationProvider.getApplicationContext())
        // Before launch, stores 60 s of a 10 min duration for stream 2010, which the featured
        // movie plays.
        SessionManager.saveProgress(2010, 60_000, 600_000)
        start()
        playMaviGece()
        click("Devam Et")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2010.mkv")
        assertEquals(60_000L, player()!!.currentPosition)
        back()
        playMaviGece()
        // Restart must start from 0 even though the saved progress still exists.
        click("Baştan Başla")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2010.mkv")
        assertEquals(0L, player()!!.currentPosition)
        back()
        playMaviGece()
        click("İptal")
        waitForText("Öne Çıkan Filmler")
        // Cancel returns to the dashboard without creating a player.
        assertNull(player())
    }

    @Test
    fun progressWatchedToTheEndIsNotOffered() {
        SessionManager.init(ApplicationProvider.getApplicationContext())
        SessionManager.saveProgress(1, 590_000, 600_000)
        SessionManager.saveProgress(2, 30_000, C.TIME_UNSET)
        // 590 s out of 600 s counts as watched to the end, so no resume point is returned.
        assertEquals(0L, SessionManager.getProgress(1))
        // When the duration is C.TIME_UNSET, the position is kept as it was saved.
        assertEquals(30_000L, SessionManager.getProgress(2))
    }
}
