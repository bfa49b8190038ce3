/*
 * Live TV tests. They cover the default category listing and autoplay with its programme guide,
 * favourites that survive a restart, opening a dashboard preview full screen, channel-up
 * navigation, and ignoring a late answer for a category already left. Playback is checked through
 * the stream URL held by the PlayerView's player.
 */
package com.example.safirplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertFalse
import org.junit.Test

class LiveTest : ScreenTest() {
    @Test
    fun listsDefaultCategoryWithoutHeadersAndPlaysFirstChannelWithGuide() {
        start()
        click("Canlı TV")
        waitForText("Safir İki")
        // Neither text may be listed in the default category.
        assertFalse(has("Ulusal") || has("Safir Tanıtım"))
        // Opening live TV plays the first channel, 1001, without any tap.
        waitForPlayerUrl("/live/$USER/$PASSWORD/1001.m3u8")
        waitForText("Sabah Kuşağı", substring = true)
        waitForText("Öğle Haberleri", substring = true)
    }

    @Test
    fun favouriteIsListedUnderFavoritesAlsoAfterRestart() {
        start()
        click("Canlı TV")
        waitForText("Safir İki")
        // Index 1 marks the channel in the second row, Safir İki, as a favourite.
        compose.onAllNodesWithContentDescription("Favorilere ekle")[1].performClick()
        click("FAVORİLER", substring = true)
        // Only favourites listed: every row's control offers removing it.
        waitFor { compose.onAllNodesWithContentDescription("Favorilere ekle").fetchSemanticsNodes().isEmpty() }
        waitForText("Safir İki")
        restart()
        click("Canlı TV")
        // After the restart, the favourite channel 1002 is the one that plays.
        waitForPlayerUrl("/live/$USER/$PASSWORD/1002.m3u8")
        compose.onAllNodesWithContentDescription("Favorilerden çıkar").assertCountEquals(1)
        compose.onAllNodesWithContentDescription("Favorilere ekle").assertCountEquals(0)
    }

    @Test
    fun dashboardPreviewOpensChannelFullScreen() {
        start()
        click("Gündem Haber")
        waitForPlayerUrl("/live/$USER/$PASSWORD/1003.m3u8")
        assertFalse(has("Canlı TV"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun channelUpPlaysNextChannel() {
        start()
        click("Canlı TV")
        waitForPlayerUrl("/live/$USER/$PASSWORD/1001.m3u8")
        // Key input needs a focused node, so the first channel's clickable row is focused before
        // ChannelUp is sent. Playback should then move from 1001 to 1002.
        compose.onNode(hasText("Safir Bir HD") and hasClickAction()).requestFocus().performKeyInput { pressKey(Key.ChannelUp) }
        waitForPlayerUrl("/live/$USER/$PASSWORD/1002.m3u8")
    }

    @Test
    fun lateAnswerForTheFirstCategoryDoesNotReplaceTheChosenOne() {
        // Category 1 answers late. Haber is chosen in the meantime and must still be listed after
        // the late answer arrives.
        chooseCategoryWhileFirstIsSlow("1", "Canlı TV", "Haber", "Gündem Haber")
        assertFalse(has("Safir Bir HD"))
    }
}
