/*
 * Robolectric tests for the resources screen. Each test starts the app either in mock mode or in
 * real mode pointed at a local TestServer, which serves the search results, a forum page, a cover
 * image and a mod file. The tests drive the Compose UI by visible text. They then check toasts,
 * files on disk, content resolver inserts and the download manager's task map. Routes can be
 * registered or replaced at any point, because the server looks up the handler on each request;
 * stop closes the server after every test.
 */
package com.oblanor.launcher

import android.app.AppOpsManager
import android.provider.DocumentsContract
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.oblanor.launcher.data.model.ModBackupItem
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.ui.resources.ResourceDetailScreen
import com.oblanor.launcher.ui.resources.ResourceViewModel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ResourceTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server on a fresh
     * port.
     */
    private val server = TestServer()
    /**
     * Real PNG bytes, so the cover request returns a decodable image; the path is resolved against
     * the working directory the tests run in.
     */
    private val png = File("src/main/res/mipmap-mdpi/ic_launcher.png").readBytes()
    /**
     * 150,000 bytes cycling 0 to 6 (index 10 holds 3), so a byte-for-byte comparison catches a
     * truncated or shifted copy.
     */
    private val mod = ByteArray(150_000) { (it % 7).toByte() }

    @After
    fun stop() = server.close()

    /** Real mode against the local server: one rtsbox mod whose page names its author. */
    private fun openRealResources(downPath: String = "/files/tank.rwmod") {
        val u = server.url
        // The download, image and page URLs all point back at the same server, so every follow-up
        // request is answered locally.
        server.on("/api/search_bbs.php", body = """{"code":200,"data":[{"title":"坦克包 v1.2","downurl":"$u$downPath",""" +
            """"img":"$u/img/tank.png","bbsurl":"$u/bbs/1"}]}""")
        server.on("/api/modsList", body = """{"ok":true,"items":[],"total":0}""")
        // The page lists its fields as label and paragraph pairs; the detail test expects the
        // type, view count and intro values to appear on screen.
        server.on("/bbs/1", body = "<label>作者名字：</label><p>老王</p><label>类型：</label><p>单位</p>" +
            "<label>阅读：</label><p>321</p><label>简介：</label><p>重型坦克合集</p>")
        server.on("/img/tank.png") { TestServer.Resp(200, png) }
        server.on("/files/tank.rwmod") { TestServer.Resp(200, mod) }
        launch(mock = false) { setServerBaseUrl(u); setRtsboxApiUrl("$u/api/search_bbs.php") }
        click("资源")
        waitText("坦克包 v1.2")
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op on the shadow AppOpsManager, so a test decides
     * whether all-files access counts as granted.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode,
    )

    @Test
    fun searchFollowsKindSourceAndKeyword() {
        launch()
        click("资源")
        waitText("二战前线 v2.0")
        // Waits until this text sits on more than one node before filtering, so the search is not
        // started before the list has settled.
        waitFor { rule.onAllNodesWithText("平台").fetchSemanticsNodes().size > 1 }
        type("搜索资源", "装甲")
        click("平台")
        // The in-progress text must show before the filtered result, and afterwards the unfiltered
        // item must be gone.
        waitText("搜索中…")
        waitText("OBLANOR 平台·天锝 · 1.8")
        assertFalse(has("二战前线 v2.0"))
        click("地图")
        waitText("没有匹配的资源")
    }

    @Test
    fun searchErrorShowsRetry() {
        // Both sources fail here: rtsbox answers code 500 in its body and the platform list
        // answers HTTP 502, so the platform's error text is what the screen shows.
        server.on("/api/search_bbs.php", body = """{"code":500,"message":"rtsbox 维护"}""")
        server.on("/api/modsList", 502, """{"ok":false,"error":"平台维护"}""")
        launch(mock = false) { setServerBaseUrl(server.url); setRtsboxApiUrl("${server.url}/api/search_bbs.php") }
        click("资源")
        waitText("平台维护")
        // Replacing the route alone is enough for the retry to succeed, because the handler is
        // looked up on each request.
        server.on("/api/modsList", body = """{"ok":true,"items":[{"id":7,"title":"海军包 2.1","kind":"mod"}],"total":1}""")
        press("重试")
        waitText("海军包 2.1")
    }

    @Test
    fun laterSearchIsNotReplacedByEarlierOne() {
        // The latch holds every request whose body contains bbs_id=4 on its server thread until it
        // is released, so that earlier search answers after the later map search.
        val release = CountDownLatch(1)
        val u = server.url
        server.on("/api/search_bbs.php") { req ->
            val title = if ("bbs_id=4" in req.body) { release.await(); "坦克包" } else "雪原地图"
            TestServer.Resp(200, """{"code":200,"data":[{"title":"$title","downurl":"$u/f/1.rwmod"}]}""".toByteArray())
        }
        server.on("/api/modsList", body = """{"ok":true,"items":[],"total":0}""")
        launch(mock = false) { setServerBaseUrl(u); setRtsboxApiUrl("$u/api/search_bbs.php") }
        click("资源")
        click("地图")
        waitText("雪原地图")
        release.countDown()
        var ticks = 0 // about a second for the earlier search to come back, if it is to
        // Each check sleeps 50 ms, so the condition first holds on the 21st check.
        waitFor { Thread.sleep(50); ++ticks > 20 }
        assertFalse(has("坦克包"))
    }

    @Test
    fun sameTitleItemsKeepTheirOwnCardsAndTasks() {
        val u = server.url
        server.on("/api/search_bbs.php", body = """{"code":200,"data":[{"title":"同名包","downurl":"$u/files/a.rwmod"},""" +
            """{"title":"同名包","downurl":"$u/files/b.rwmod"}]}""")
        server.on("/api/modsList", body = """{"ok":true,"items":[],"total":0}""")
        server.on("/files/b.rwmod") { TestServer.Resp(200, mod) }
        launch(mock = false) { setServerBaseUrl(u); setRtsboxApiUrl("$u/api/search_bbs.php") }
        click("资源")
        waitFor { rule.onAllNodesWithText("同名包").fetchSemanticsNodes().size == 2 }
        press("下载")
        waitText("已下载")
        assertTrue(has("下载"))
    }

    @Test
    fun authorComesFromPageAndCoverLoads() {
        openRealResources()
        waitText("老王 · v1.2")
        // The test waits until no node carries this content description, which it takes to mean
        // the cover image has replaced it.
        waitFor { rule.onAllNodesWithContentDescription("模组").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun downloadLandsInGameUnitsFolderWithAccess() {
        // With all-files access the mod is written under the shared storage game folder, and
        // completedMods records its title, URL and kind.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        openRealResources()
        press("下载")
        waitToast("开始下载「坦克包 v1.2」")
        waitText("已下载")
        waitToast("「坦克包 v1.2」下载完成，去游戏打开吧")
        assertTrue(File(sdcard, "rustedWarfare/units/tank.rwmod").readBytes().contentEquals(mod))
        assertEquals(
            listOf(ModBackupItem("坦克包 v1.2", "${server.url}/files/tank.rwmod", "mod")),
            app.container.downloadManager.completedMods.value,
        )
    }

    @Test
    fun downloadWithoutAccessGoesToImportsAndExports() {
        // Without all-files access, one copy goes to imports under filesDir, and a single
        // MediaStore insert uses relative_path Download/OBLANOR.
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        openRealResources()
        press("下载")
        waitToast("「坦克包 v1.2」已下载到 Download/OBLANOR/tank.rwmod.bin，请在游戏「Mods → 导入新的Mod」中导入")
        assertTrue(File(app.filesDir, "imports/tank.rwmod").readBytes().contentEquals(mod))
        val insert = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/OBLANOR", insert.getAsString("relative_path"))
        waitText("已下载")
    }

    @Test
    fun downloadGoesToChosenTreeWithoutAccess() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        // A temp directory backs the FolderDocuments provider under authority test.docs; the tree
        // points at its game document, and the file is expected under game/files/units.
        FolderDocuments.base = Files.createTempDirectory("saf").toFile()
        File(FolderDocuments.base, "game/files/units").mkdirs()
        Robolectric.setupContentProvider(FolderDocuments::class.java, "test.docs")
        val tree = DocumentsContract.buildTreeDocumentUri("test.docs", "game")
        openRealResources()
        // The tree URI is saved after the screen opens but before the download is pressed.
        runBlocking { prefs.setModsTreeUri(tree.toString()) }
        press("下载")
        waitToast("「坦克包 v1.2」下载完成，去游戏打开吧")
        assertTrue(File(FolderDocuments.base, "game/files/units/tank.rwmod").readBytes().contentEquals(mod))
    }

    @Test
    fun chosenTreeThatIsGoneStopsDownloadWithHint() {
        // Nothing is created inside the temp directory, so the saved tree names a missing folder
        // and the download stops with a hint.
        FolderDocuments.base = Files.createTempDirectory("saf").toFile()
        Robolectric.setupContentProvider(FolderDocuments::class.java, "test.docs")
        openRealResources()
        runBlocking { prefs.setModsTreeUri(DocumentsContract.buildTreeDocumentUri("test.docs", "game").toString()) }
        press("下载")
        waitToast("手动选择的目录已失效，请重新在「设置」中选择或清除后改用游戏导入模式")
    }

    @Test
    fun mockDownloadShowsProgressThenDone() {
        launch()
        click("资源")
        type("搜索资源", "装甲")
        click("平台")
        waitText("装甲军团")
        press("下载")
        // Matches any text containing a percent sign, which is the mock download's progress before
        // it completes.
        waitText("%", substring = true)
        waitText("已下载")
    }

    @Test
    fun detailShowsPageFieldsDownloadsAndGoesBack() {
        openRealResources()
        click("坦克包 v1.2")
        waitText("资源详情")
        listOf("单位", "321", "重型坦克合集").forEach { waitText(it) }
        waitText("老王 · ", substring = true)
        press("下载模组")
        waitToast("开始下载「坦克包 v1.2」")
        waitText("已下载")
        // The first clickable node is pressed as the way back, and the resource centre title must
        // show again.
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        waitText("资源中心")
    }

    @Test
    fun unreadableDetailJsonGoesBack() {
        launch()
        var back = false
        // Malformed item JSON must make the detail screen call onBack instead of rendering.
        onActivity { it.setContent { ResourceDetailScreen(itemJson = "{not json", onBack = { back = true }) } }
        waitFor { back }
    }

    @Test
    fun cancelAndRemoveRunningTasks() {
        val manager = app.container.downloadManager
        // 50,000,000 bytes keeps the mock downloads running long enough to be cancelled or removed
        // mid-way.
        val canceled = manager.startMockDownload("a", "mod", 50_000_000)
        manager.cancel(canceled)
        val removed = manager.startMockDownload("b", "mod", 50_000_000)
        manager.remove(removed)
        // The sleep gives the task updates time to settle: a cancelled task keeps its entry with
        // status canceled and progress 0, while a removed one loses its key.
        Thread.sleep(400)
        assertEquals("canceled", manager.tasks.value[canceled]?.status)
        assertEquals(0f, manager.tasks.value[canceled]?.progress)
        assertFalse(removed in manager.tasks.value)
    }

    @Test
    fun failedDownloadIsMarkedAndCardOffersDownloadAgain() {
        // The download path has no route, so the server's 404 reaches the toast as HTTP 404 and
        // the only task is marked failed.
        openRealResources(downPath = "/files/missing.rwmod")
        press("下载")
        waitToast("「坦克包 v1.2」下载失败：HTTP 404")
        assertEquals("failed", app.container.downloadManager.tasks.value.values.single().status)
        waitText("下载")
    }

    @Test
    fun brokenDownloadLeavesNoPartAndCanStartAgain() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        openRealResources()
        // The length promises one byte more than is sent, so the transfer ends short and must
        // leave no file at the destination.
        server.on("/files/tank.rwmod") { TestServer.Resp(200, mod, length = mod.size + 1L) }
        press("下载")
        waitFor { app.container.downloadManager.tasks.value.values.singleOrNull()?.status == "failed" }
        assertFalse(File(sdcard, "rustedWarfare/units/tank.rwmod").exists())
        server.on("/files/tank.rwmod") { TestServer.Resp(200, mod) }
        press("下载")
        waitText("已下载")
    }

    @Test
    fun resourceWithoutAddressToasts() {
        launch()
        // An item built with only a title and kind has no download address, so download can only
        // answer with a toast.
        ResourceViewModel(ApplicationProvider.getApplicationContext()).download(ResourceItem(title = "空", kind = "mod"))
        waitToast("该资源暂无下载地址")
    }
}
