/*
 * Login flow tests. A good sign-in reaches the dashboard and is remembered across restarts. Empty
 * or wrong credentials stay on the login screen with an error. Settings show the account, and
 * signing out makes the app ask for login again.
 */
package com.example.safirplayer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Test

class LoginTest : ScreenTest() {
    /**
     * Starts signed out and types the user name. An empty password leaves that field blank, so the
     * required-fields check fires.
     */
    private fun signIn(password: String) {
        start(signedIn = false)
        waitForText("Giriş Yap")
        compose.onNodeWithText("Kullanıcı adı").performTextInput(USER)
        if (password.isNotEmpty()) compose.onNodeWithText("Şifre").performTextInput(password)
        click("Giriş Yap")
    }

    @Test
    fun signInOpensDashboardAndNextStartSkipsLogin() {
        signIn(PASSWORD)
        waitForText("Öne Çıkan Filmler")
        restart()
        waitForText("Öne Çıkan Filmler")
        assertFalse(has("Giriş Yap"))
    }

    @Test
    fun emptyFieldAndRefusedAccountStayOnLogin() {
        signIn("")
        waitForText("Sunucu adresi, kullanıcı adı ve şifre gerekli")
        // Fills the still-empty password with a wrong one, so the server's refusal is shown
        // instead of the local check.
        compose.onNodeWithText("Şifre").performTextInput("wrong")
        click("Giriş Yap")
        waitForText("Kullanıcı adı veya şifre hatalı")
        assertFalse(has("Öne Çıkan Filmler"))
    }

    @Test
    fun settingsShowAccountAndSignOutReturnsToLogin() {
        signIn(PASSWORD)
        click("Ayarlar")
        waitForText("Kullanıcı: $USER")
        waitForText("Durum: Active")
        waitForText("Bağlantı: 0 / 2")
        waitForText("Cihaz anahtarı:", substring = true)
        click("Çıkış Yap")
        waitForText("Giriş Yap")
        // The restart confirms that sign-out cleared the stored credentials.
        restart()
        waitForText("Giriş Yap")
        assertFalse(has("Öne Çıkan Filmler"))
    }
}
