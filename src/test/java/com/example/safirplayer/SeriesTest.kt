/*
 * Walks the series section: a category's list, a series' seasons and episodes, and playing an
 * episode. It also covers two edge cases: a late answer for an earlier category, and a name that
 * contains a slash.
 */
package com.example.safirplayer

import org.junit.Assert.assertFalse
import org.junit.Test

class SeriesTest : ScreenTest() {
    @Test
    fun seriesOpensWithSeasonsAndPlaysAnEpisode() {
        start()
        click("Diziler")
        waitForText("Sessiz Sokak")
        assertFalse(has("Uzak Liman"))
        click("Dağ Evi")
        waitForText("Dağdaki bir evde geçen aile hikayesi.")
        waitForText("1. Dağ Evi - Yeni Başlangıç")
        click("Sezon 2")
        waitForText("1. Dağ Evi - Dönüş")
        // Choosing Sezon 2 replaces the episode list rather than adding to it.
        assertFalse(has("1. Dağ Evi - Yeni Başlangıç"))
        click("1. Dağ Evi - Dönüş")
        waitForPlayerUrl("/series/$USER/$PASSWORD/7003.mp4")
    }

    @Test
    fun seasonsAreBuiltFromEpisodeKeysWhenThePanelGivesNone() {
        start()
        click("Diziler")
        click("Sessiz Sokak")
        waitForText("1. Sessiz Sokak - İlk Gece")
        click("Sezon 2")
        waitForText("1. Sessiz Sokak - İkinci Yaz")
    }

    @Test
    fun lateAnswerForTheFirstCategoryDoesNotReplaceTheChosenOne() {
        chooseCategoryWhileFirstIsSlow("30", "Diziler", "Yabancı Diziler", "Uzak Liman")
        // The first category is answered late, so once the chosen category's series show, none
        // from the first may appear.
        assertFalse(has("Dağ Evi"))
    }

    @Test
    fun seriesWithSlashInItsNameOpensAndPlays() {
        start()
        click("Diziler")
        click("Yabancı Diziler", substring = true)
        click("Yakın / Uzak")
        click("1. Yakın / Uzak - %100")
        waitForPlayerUrl("/series/$USER/$PASSWORD/7301.mp4")
    }
}
