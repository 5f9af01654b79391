/*
 * Tests for the settings screen. Each opens settings in mock mode, changes a field, switch or
 * folder, then checks the toast and the value read back from the AppPreferences flows.
 */
package com.oblanor.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.oblanor.launcher.data.prefs.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        click("设置")
        // The default server URL showing means the fields have loaded their stored values.
        waitText(AppPreferences.DEFAULT_SERVER_BASE_URL)
    }

    @Test
    fun savesServerAndApkAddresses() {
        openSettings()
        // The trailing slash and space are typed on purpose; the stored value lacks both, so
        // saving trims the address.
        rule.onNode(hasText(AppPreferences.DEFAULT_SERVER_BASE_URL)).performTextReplacement("http://127.0.0.1:9/ ")
        press("保存服务器地址")
        waitToast("服务器地址已保存")
        rule.onNode(hasText(AppPreferences.DEFAULT_GAME_APK_URL)).performTextReplacement("http://127.0.0.1:9/g.apk")
        press("保存 APK 地址")
        waitToast("APK 下载地址已保存")
        runBlocking {
            assertEquals("http://127.0.0.1:9", prefs.serverBaseUrl.first())
            assertEquals("http://127.0.0.1:9/g.apk", prefs.gameApkUrl.first())
        }
    }

    @Test
    fun mockSwitchTurnsMockModeOff() {
        openSettings()
        // onNode requires exactly one match, so this relies on the switch being the only
        // toggleable node.
        rule.onNode(isToggleable()).performClick()
        waitToast("已关闭演示模式")
        assertEquals(false, runBlocking { prefs.useMockApi.first() })
    }

    @Test
    fun modsFolderIsPickedThenCleared() {
        openSettings()
        press("选择目录")
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ArustedWarfare")
        // The shadow captures the OPEN_DOCUMENT_TREE request and feeds back the tree URI as if the
        // user had picked it.
        onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        // The picked tree has no files child, so it is saved with a warning; clearing stores an
        // empty string.
        waitToast("已保存，但所选目录下未找到 files 子目录，可能不是游戏目录")
        waitText("手动选择目录已设置（$tree）")
        assertEquals(tree.toString(), runBlocking { prefs.modsTreeUri.first() })
        press("清除")
        waitToast("已清除手动选择")
        assertEquals("", runBlocking { prefs.modsTreeUri.first() })
    }
}
