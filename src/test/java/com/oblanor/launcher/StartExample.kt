package com.oblanor.launcher

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The README's start example, not a test: the host's part (Robolectric) for MainActivity in real mode against the
 * stand-in at -Dstub.url (stubs/server.py). Prints what the home screen shows.
 */
class StartExample : AppTest() {
    @Test
    fun start() {
        val url = System.getProperty("stub.url", "http://127.0.0.1:8765")
        launch(mock = false) {
            setServerBaseUrl(url); setGameApkUrl("$url/game/new.apk"); setRtsboxApiUrl("$url/api/search_bbs.php")
        }
        waitText(" 正常", substring = true)
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }
}
