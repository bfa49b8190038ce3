package com.example.safirplayer

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** The README's start command: MainActivity in Robolectric against the stubs, printing what its screen shows. */
class StartApp : ScreenTest() {
    @Test
    fun show() {
        // Starting signed out makes the login screen the one that is printed.
        start(signedIn = false)
        waitForText("Giriş Yap")
        println(compose.onRoot().printToString())
    }
}
