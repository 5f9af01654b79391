package com.oblanor.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    private val game = "com.corrodinggames.rts"
    private val server = TestServer()
    private val pm get() = shadowOf(app.packageManager)

    @Before
    fun noInstallGrant() = pm.setCanRequestPackageInstalls(false)

    @After
    fun stop() = server.close()

    private fun installGame(withLauncher: Boolean) {
        pm.installPackage(PackageInfo().apply {
            packageName = game; versionName = "1.15"
            applicationInfo = ApplicationInfo().apply { packageName = game }
        })
        if (withLauncher) {
            val main = ComponentName(game, "$game.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun gameStateShowsInstalledVersion() {
        installGame(withLauncher = false)
        launch()
        waitText("已安装 · 版本 1.15")
    }

    @Test
    fun startGameLaunchesItOrToastsFailure() {
        installGame(withLauncher = true)
        launch()
        click("启动游戏")
        waitToast("正在启动游戏…")
        assertEquals(game, nextStarted()?.component?.packageName)

        pm.removePackage(game)
        installGame(withLauncher = false)
        click("启动游戏")
        waitToast("启动失败：未安装游戏")
    }

    @Test
    fun downloadGameApkThenInstallsThroughFileProvider() {
        val apk = ByteArray(200_000) { it.toByte() }
        server.on("/game/new.apk") { TestServer.Resp(200, apk) }
        pm.setCanRequestPackageInstalls(true)
        launch(mock = false) { setGameApkUrl("${server.url}/game/new.apk"); setServerBaseUrl(server.url) }
        click("下载游戏（APK）")
        waitToast("开始下载游戏本体")
        waitFor { nextStarted()?.action == Intent.ACTION_VIEW }
        val file = File(app.filesDir, "downloads/new.apk")
        assertTrue(file.readBytes().contentEquals(apk))
        waitText("安装游戏（已下载安装包）")
    }

    @Test
    fun installDownloadedApkAsksForGrantThenOpensInstaller() {
        File(app.filesDir, "downloads").mkdirs()
        File(app.filesDir, "downloads/game.apk").writeText("apk")
        launch()
        click("安装游戏（已下载安装包）")
        waitToast("已跳转系统设置，请允许「安装未知应用」后重试")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()?.action)

        pm.setCanRequestPackageInstalls(true)
        click("安装游戏（已下载安装包）")
        val install = nextStarted()!!
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.oblanor.launcher.fileprovider/downloads/game.apk", install.data.toString())
    }

    @Test
    fun storeButtonOpensGamePage() {
        launch()
        click("前往 Google Play 商店")
        assertEquals("market://details?id=$game", nextStarted()?.data.toString())
    }

    @Test
    fun serviceBriefShowsCountAndFirstThreeServices() {
        launch()
        waitText("5/6 正常")
        listOf("游戏下载主源", "游戏下载备用", "模组站 rtsbox").forEach { assertTrue(has(it)) }
        assertTrue(!has("账号服务"))
    }

    @Test
    fun serviceBriefShowsServerError() {
        server.on("/api/status", 500, "{\"error\":\"维护中\"}")
        launch(mock = false) { setServerBaseUrl(server.url) }
        waitText("无法获取服务状态：维护中")
        assertTrue(has("获取失败"))
    }
}
