/*
 * Movie screen tests through MainActivity and the stub. They cover the initial category and its
 * selection, switching categories, the TMDB overview on details, looking up details from the
 * dashboard, direct play for episode-like names, late category answers, and names that hold
 * characters special in URLs.
 */
package com.example.safirplayer

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test

class MoviesTest : ScreenTest() {
    @Test
    fun opensOnEighthCategoryAndListsAnotherCategorysMovies() {
        start()
        click("Filmler")
        waitForText("[TR] Mavi Gece (2021)")
        waitForText("Kayıp Orman")
        waitForText("Vizyondakiler (3)")
        // Reads the selectable semantics that CategoryItem sets.
        compose.onNodeWithText("Vizyondakiler (3)").assertIsSelected()
        click("Aksiyon (2)")
        waitForText("Liman Işıkları")
        assertFalse(has("Kayıp Orman"))
    }

    @Test
    fun movieDetailShowsTmdbOverviewAndPlays() {
        start()
        click("Filmler")
        waitForText("Kayıp Orman")
        click("Aksiyon", substring = true)
        click("Kırmızı Nehir")
        waitForText("Nehrin kıyısında bir kovalamaca.")
        click("İzle")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2001.mkv")
    }

    @Test
    fun dashboardDetailsFindMovieByTmdbId() {
        start()
        waitForText("Mavi Gece")
        // Index 0 opens the details of the first featured movie.
        compose.onAllNodesWithText("Detaylar")[0].performClick()
        waitForText("Bir gecede değişen hayatlar.")
    }

    @Test
    fun episodeLikeNameGoesStraightToPlayer() {
        start()
        click("Filmler")
        waitForText("Kayıp Orman")
        click("Yerli Yapımlar", substring = true)
        // A name ending in an episode number skips the detail screen and starts playback directly.
        click("Yol Hikayesi 1. Bölüm")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2003.mp4")
    }

    @Test
    fun lateAnswerForTheFirstCategoryDoesNotReplaceTheChosenOne() {
        chooseCategoryWhileFirstIsSlow("17", "Filmler", "Aksiyon", "Liman Işıkları")
        assertFalse(has("Kayıp Orman"))
    }

    @Test
    fun namesWithAmpersandHashSlashOrPercentOpenTheirScreens() {
        start()
        click("Filmler")
        waitForText("Kayıp Orman")
        click("Dram", substring = true)
        // "&", "#", "/" and "%" have special meaning in paths and query strings. Both names must
        // still open their screens and play.
        click("Ali & Veli #2")
        click("İzle")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2005.mp4")
        // The two back presses leave the player and then the detail screen, returning to the
        // movies list.
        back()
        back()
        click("Yerli Yapımlar", substring = true)
        click("%100 Aşk / 2. Bölüm")
        waitForPlayerUrl("/movie/$USER/$PASSWORD/2006.mp4")
    }
}
