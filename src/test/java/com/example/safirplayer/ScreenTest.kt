/*
 * Base for the Robolectric UI tests. Each test points SessionManager and RetrofitClient at the
 * shared StubServer, launches MainActivity through ActivityScenario and drives it with Compose
 * semantics lookups. The wait helpers idle the main looper inside compose.waitUntil so that posted
 * work moves forward. player() finds the PlayerView in the activity's view tree to read Media3
 * state. The stub is created once in the companion, and its slow-category setting is reset after
 * each test.
 */
package com.example.safirplayer

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.util.concurrent.TimeUnit

/** Starts MainActivity against the stubs, as the app's own settings would point it there. */
@RunWith(AndroidJUnit4::class)
abstract class ScreenTest {
    /**
     * The rule is empty because the activity is launched by start through ActivityScenario, not by
     * the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start(signedIn: Boolean = true) {
        // init must run before the property writes. updateBaseUrl runs after baseUrl is written,
        // so it sees the stub's address.
        SessionManager.init(ApplicationProvider.getApplicationContext())
        SessionManager.baseUrl = stub.baseUrl
        RetrofitClient.updateBaseUrl()
        RetrofitClient.tmdbBaseUrl = stub.tmdbUrl
        RetrofitClient.tmdbImageBaseUrl = stub.baseUrl + "/images/"
        // Writing credentials before launch lets the app skip login. When signedIn is false, none
        // are written.
        if (signedIn) {
            SessionManager.username = USER
            SessionManager.password = PASSWORD
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun restart() {
        // Closing and relaunching keeps what SessionManager stored, which is how the tests check
        // persistence across app starts.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun back() {
        // Runs through onActivity on the activity's thread and goes through the same dispatcher as
        // a system back press.
        scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Opens [screen] while the stub answers its first category ([slowCategoryId]) late, chooses
     * [category] and waits until [shown] is listed and the late answer has arrived too.
     */
    fun chooseCategoryWhileFirstIsSlow(slowCategoryId: String, screen: String, category: String, shown: String) {
        // Set before start, so the stub is already slow when the screen asks for its first
        // category.
        stub.slowCategoryId = slowCategoryId
        start()
        click(screen)
        click(category, substring = true)
        waitForText(shown)
        // Sleeping for twice the stub's delay lets the late response arrive. The final waitFor
        // idles the looper so that response is handled before the caller's assertions.
        Thread.sleep(2 * StubServer.SLOW_MS)
        waitFor { true }
    }

    @After
    fun close() {
        scenario?.close()
        // Resetting keeps the shared stub from staying slow in the next test.
        stub.slowCategoryId = null
    }

    /**
     * Waits up to 15 s. Each poll runs up to 50 ms of main-looper work before testing the
     * condition.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Counts every match, so duplicate texts are fine here, unlike onNodeWithText, which needs
     * exactly one match.
     */
    fun has(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor { has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // Sends the click semantics action directly instead of a touch gesture.
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun player(): Player? {
        var player: Player? = null
        // onActivity returns only after the block has run, so the local is already set when it is
        // returned.
        scenario?.onActivity { player = findPlayerView(it.window.decorView)?.player }
        return player
    }

    /**
     * Compares the full URI string, for example the stub base followed by
     * "/live/demo/safir123/1001.m3u8". With no player, the string is "null" and never matches.
     */
    fun waitForPlayerUrl(path: String) = waitFor { player()?.currentMediaItem?.localConfiguration?.uri.toString() == stub.baseUrl + path }

    /**
     * Depth-first search. It returns the view itself if it is a PlayerView, otherwise the first
     * match found among its children in order.
     */
    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }

    companion object {
        const val USER = "demo"
        const val PASSWORD = "safir123"
        /**
         * lazy creates one stub server, which every test in the process shares.
         */
        val stub by lazy { StubServer() }
    }
}
