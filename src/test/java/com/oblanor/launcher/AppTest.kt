package com.oblanor.launcher

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblanor.launcher.data.prefs.AppPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test base: the app as the host starts it, with preferences set before MainActivity launches. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    val app: OBLANORApplication get() = ApplicationProvider.getApplicationContext()
    val prefs: AppPreferences get() = app.container.preferences

    fun launch(mock: Boolean = true, setup: suspend AppPreferences.() -> Unit = {}) {
        runBlocking { prefs.setUseMockApi(mock); prefs.setup() }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits (advancing the main looper's clock, for the mock API's delays) until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done()
        }
    }

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false) = waitFor { has(text, substring) }

    fun click(text: String) {
        waitText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }
}
