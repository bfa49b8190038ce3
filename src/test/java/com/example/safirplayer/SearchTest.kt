/*
 * Checks the search screen: a full word lists a movie, a series and a live channel, each opening
 * its own screen, while one letter lists nothing.
 */
package com.example.safirplayer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Test

class SearchTest : ScreenTest() {
    private fun search(query: String) {
        start()
        click("Ara")
        // Typing waits until the loading text is gone, so the query goes in only after the screen
        // has loaded.
        waitFor { !has("Yükleniyor...") }
        compose.onNodeWithText("Film, dizi veya kanal").performTextInput(query)
    }

    @Test
    fun queryListsMoviesSeriesAndChannelsThatOpenTheirScreens() {
        search("Liman")
        click("Liman Işıkları")
        waitForText("İzle")
        back()
        click("Uzak Liman")
        waitForText("1. Uzak Liman - Gemi")
        back()
        click("Liman TV")
        waitForPlayerUrl("/live/$USER/$PASSWORD/1005.m3u8")
    }

    @Test
    fun oneLetterQueryListsNothing() {
        search("L")
        waitForText("Film, dizi veya kanal")
        assertFalse(has("Liman", substring = true))
    }
}
