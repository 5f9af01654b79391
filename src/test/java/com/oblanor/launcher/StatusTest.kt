/*
 * Tests for the status tab: mock data with services, server readings and an event log, and a
 * real-mode error that recovers on retry.
 */
package com.oblanor.launcher

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class StatusTest : AppTest() {
    @Test
    fun statusShowsServicesServerAndEvents() {
        launch()
        click("状态")
        waitText("检测时间：2026-08-08 00:05:00")
        listOf("启动器官网", "服务器 demo-cloud (模拟)", "12.5%", "326.4 小时").forEach { waitText(it) }
        waitText("连接超时", substring = true)
        waitText("2026-08-07T23:55:10Z · 模组站 rtsbox · down · 连接超时")
    }

    @Test
    fun statusErrorRetriesAndMissingReadingsShowAsMissing() {
        TestServer().use { server ->
            server.on("/api/status", 503, "{\"detail\":\"升级中\"}")
            launch(mock = false) { setServerBaseUrl(server.url) }
            click("状态")
            waitText("升级中")
            // The reply has only a hostname and a zero CPU reading; zero still shows as 0.0%,
            // while the four missing readings each show as a dash.
            server.on("/api/status", body = "{\"checked_at\":\"t1\",\"server\":{\"hostname\":\"h1\",\"cpu_percent\":0}}")
            press("重试")
            waitText("服务器 h1")
            waitText("0.0%")
            waitFor { rule.onAllNodesWithText("—").fetchSemanticsNodes().size == 4 }
        }
    }
}
