package com.oblanor.launcher

import com.oblanor.launcher.data.model.ModBackupItem
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** RealOblanorApi, through OblanorRepository in real mode, against a local server. */
class RealApiTest : AppTest() {
    private val server = TestServer()
    private val repo get() = app.container.repository
    private val ok = TestServer.Resp(200, "{}".toByteArray())

    private fun json(status: Int = 200, body: String) = TestServer.Resp(status, body.toByteArray())
    private fun rtsboxItem(title: String, file: String) =
        """{"title":"$title","downurl":"${server.url}/f/$file","img":"","bbsurl":"${server.url}/bbs/$file"}"""

    @Before
    fun realMode() = prepareHost(mock = false) { setServerBaseUrl(server.url); setRtsboxApiUrl("${server.url}/api/search_bbs.php") }

    @After
    fun stop() = server.close()

    @Test
    fun rtsboxSearchMergesPagesWithoutDuplicates() = runBlocking {
        server.on("/api/search_bbs.php") { r ->
            val page = r.body.substringAfter("page=")
            json(body = """{"code":200,"data":[${rtsboxItem("地图A v1.0", "a")},${rtsboxItem("地图B", "b$page")}]}""")
        }
        val result = repo.searchResources("map", " ", 1, 2)
        assertEquals(listOf("地图A v1.0", "地图B", "地图B"), result.items.map { it.title })
        assertEquals(listOf("${server.url}/f/a", "${server.url}/f/b1", "${server.url}/f/b2"), result.items.map { it.downUrl })
        assertEquals("v1.0", result.items[0].version)
        assertEquals("bbs_id=5&keyword=%25&page=2", server.requests.last().body)
    }

    @Test
    fun platformSearchAndDownload() = runBlocking {
        server.on("/api/modsList", body = """{"ok":true,"total":9,"items":[{"id":3,"title":"重坦 2.0","kind":"mod","file_size":5}]}""")
        server.on("/api/modsDownload") { TestServer.Resp(200, "MOD".toByteArray()) }
        val result = repo.searchPlatformMods("重 坦", "mod", 2)
        assertEquals("keyword=%E9%87%8D+%E5%9D%A6&kind=mod&page=2&page_size=20", server.requests.last().query)
        val item = result.items.single()
        assertEquals(9, result.total)
        assertEquals(3L, item.modId)
        val manager = app.container.downloadManager
        val id = manager.startDownload(item.downUrl, item.title, "mod", item.source)
        val done = manager.tasks.first { it[id]?.isDone == true }.getValue(id)
        assertEquals("completed", done.status)
        assertEquals("mod_id=3", server.requests.last().query)
        assertEquals("MOD", File(done.localPath).readText())
        assertEquals("重坦 2.0.rwmod", File(done.localPath).name)
    }

    @Test
    fun captchaLoginAndLogoutCarryTheToken() = runBlocking {
        server.on("/api/auth/captcha", body = """{"captcha_id":"c1","prompt":"2 + 2 = ?","expires_in":60}""")
        server.on("/api/auth/login") { r ->
            val b = JSONObject(r.body)
            if (b.getString("captcha_answer") == "4") json(body = """{"username":"${b.getString("username")}","token":"t-9"}""")
            else json(400, """{"error":"验证码错误"}""")
        }
        server.on("/api/auth/logout") { ok }
        val captcha = repo.getCaptcha().data!!
        assertEquals(60, captcha.expiresIn)
        assertEquals("验证码错误", repo.login("u", "p", captcha.captchaId, "5").error)
        val account = repo.login("u", "p", captcha.captchaId, "4").data!!
        repo.saveLogin(account)
        assertTrue(repo.logout().ok)
        assertEquals("Bearer t-9", server.requests.last().auth)
        assertEquals("", prefs.token.first())
    }

    @Test
    fun registerSendsContactFields() = runBlocking {
        server.on("/api/auth/register") { json(body = """{"username":"new","token":"t"}""") }
        assertEquals("new", repo.register("new", "secret", "c", "4", "138", "").data!!.username)
        assertEquals("138", JSONObject(server.requests.last().body).getString("phone"))
    }

    @Test
    fun backupStatusBackupAndRestore() = runBlocking {
        prefs.setAccount("u", "t-1")
        var profile = """{"preferences_xml":""}"""
        server.on("/api/auth/me") { ok }
        server.on("/api/profile") { r ->
            if (r.method == "PUT") profile = JSONObject(r.body).put("updated_at", "2026-12-01").toString()
            json(body = profile)
        }
        assertEquals("none", repo.getBackupStatus().data!!.mode)
        val backup = repo.backupNow(listOf(ModBackupItem("A", "http://x/a"), ModBackupItem("no url", "")))
        assertEquals(1, backup.data!!["mods"])
        val status = repo.getBackupStatus().data!!
        assertEquals("cloud" to 1, status.mode to status.backupMods)
        assertEquals("2026-12-01", repo.restore().data!!["updated_at"])
        assertEquals("Bearer t-1", server.requests.last().auth)
    }

    @Test
    fun backupStatusLoggedOutWhenMeFails() = runBlocking {
        server.on("/api/auth/me", 401, """{"error":"未登录"}""")
        assertFalse(repo.getBackupStatus().data!!.loggedIn)
    }

    @Test
    fun platformStatusKeepsMissingReadingsMissing() = runBlocking {
        server.on("/api/status", body = """{"checked_at":"t","services":[{"name":"s","url":"u","status":"normal","latency_ms":7,"uptime_7d":99.5}],""" +
            """"server":{"hostname":"h","cpu_percent":0,"load_1min":null},"events":[{"service":"s","level":"down","detail":"d","time":"t0"}]}""")
        val s = repo.getPlatformStatus().data!!
        assertEquals(7, s.services.single().latencyMs)
        assertEquals(0.0, s.server.cpuPercent)
        assertNull(s.server.load1min)
        assertNull(s.server.memoryPercent)
        assertEquals("d", s.events.single().detail)
    }

    @Test
    fun healthAndMockMode() = runBlocking {
        server.on("/api/health", body = """{"ok":true,"service":"svc","users_total":3}""")
        assertEquals(3L, repo.accountHealth().data!!["users_total"])
        assertFalse(repo.isMockMode())
    }

    @Test
    fun errorsComeFromErrorThenDetailThenStatus() = runBlocking {
        server.on("/api/auth/captcha", 400, """{"error":"太频繁"}""")
        server.on("/api/health", 503, """{"detail":"维护"}""")
        server.on("/api/status", 502, "bad gateway")
        assertEquals("太频繁", repo.getCaptcha().error)
        assertEquals("维护", repo.accountHealth().error)
        assertEquals("服务返回 HTTP 502", repo.getPlatformStatus().error)
        server.close()
        assertTrue(repo.getCaptcha().error!!.startsWith("无法连接服务"))
    }

    @Test
    fun rtsboxAnswersThatEndTheSearch() = runBlocking {
        server.on("/api/search_bbs.php", body = "<html>blocked</html>")
        assertEquals(0, repo.searchResources("mod", "x", 1, 3).items.size)
        server.on("/api/search_bbs.php", body = """{"code":403,"message":"拒绝"}""")
        assertEquals("拒绝", repo.searchResources("mod", "x", 1, 3).error)
        server.on("/api/search_bbs.php", body = """{"code":200,"data":[{"title":"","downurl":"x"}]}""")
        val before = server.requests.size
        assertEquals(0, repo.searchResources("mod", "x", 1, 3).items.size)
        assertEquals(before + 1, server.requests.size)
    }
}
