package com.oblanor.launcher

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblanor.launcher.data.prefs.AppPreferences
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Test base: the app as the host starts it, with preferences set before MainActivity launches. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    val app: OBLANORApplication get() = ApplicationProvider.getApplicationContext()
    val prefs: AppPreferences get() = app.container.preferences

    val sdcard: File by lazy { Files.createTempDirectory("sdcard").toFile() }
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    /**
     * The host's part before the app runs: a shared storage volume, as a device has, and the settings, reset (the
     * DataStore outlives each test's Application in this process) and then given [setup].
     */
    fun prepareHost(mock: Boolean = true, setup: suspend AppPreferences.() -> Unit = {}) = runBlocking {
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.addExternalDir(sdcard.path)
        prefs.clearAccount(); prefs.setModsTreeUri("")
        prefs.setServerBaseUrl(AppPreferences.DEFAULT_SERVER_BASE_URL)
        prefs.setGameApkUrl(AppPreferences.DEFAULT_GAME_APK_URL)
        prefs.setRtsboxApiUrl(AppPreferences.RTSBOX_API_URL)
        prefs.setUseMockApi(mock); prefs.setup()
    }

    fun launch(mock: Boolean = true, setup: suspend AppPreferences.() -> Unit = {}) {
        prepareHost(mock, setup)
        // ViewModels are made by a process-wide factory that keeps the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider caches its roots, from the first test's files dir, for the whole process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)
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

    fun press(text: String) {
        waitText(text)
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    fun onActivity(block: (MainActivity) -> Unit) { scenario!!.onActivity(block) }

    fun waitToast(text: String) = waitFor { ShadowToast.showedToast(text) }
}
