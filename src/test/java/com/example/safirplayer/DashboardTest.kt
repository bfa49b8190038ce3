/*
 * Dashboard tests run against the stub server. They check which featured movies and live previews
 * appear, and that a stored favourite changes which channels the dashboard previews.
 */
package com.example.safirplayer

import com.example.safirplayer.data.SessionManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Test

class DashboardTest : ScreenTest() {
    @Test
    fun featuresEighthCategoryWithoutAnimationAndPreviewsFeaturedChannels() {
        start()
        waitForText("Mavi Gece")
        waitForText("Son Gemi")
        // Its absence checks that the featured row is limited to the featured category.
        assertFalse(has("Kayıp Orman"))
        waitForText("Canlı Yayınlar")
        waitForText("Sabah Kuşağı")
        waitForText("Belgesel Saati")
        waitForText("Ana Haber")
    }

    @Test
    fun previewsFavouriteChannels() {
        SessionManager.init(ApplicationProvider.getApplicationContext())
        // The favourite is stored before start, so the dashboard reads it on launch. After that,
        // the default first channel must not appear in the previews.
        SessionManager.favoriteChannelIds = setOf("1005")
        start()
        waitForText("Favori Kanallar")
        waitForText("Liman Sohbetleri")
        assertFalse(has("Safir Bir HD"))
    }
}
