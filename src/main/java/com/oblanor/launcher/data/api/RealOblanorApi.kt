/*
 * Implements the server interface over one shared OkHttp client, running every request on the IO
 * dispatcher. Account, status and backup calls go through requestJson, which reads the base URL,
 * and the token when asked, from AppPreferences on each call, then maps a 2xx JSON object reply
 * into ApiResult with a per-call transform. The two search methods parse their own replies and
 * merge them into PagedResult. Request and parse failures are caught and returned as error text.
 */
package com.oblanor.launcher.data.api

import com.oblanor.launcher.data.model.AccountInfo
import com.oblanor.launcher.data.model.ApiResult
import com.oblanor.launcher.data.model.BackupStatus
import com.oblanor.launcher.data.model.CaptchaData
import com.oblanor.launcher.data.model.ModBackupItem
import com.oblanor.launcher.data.model.PagedResult
import com.oblanor.launcher.data.model.PlatformStatus
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.data.model.ResourceKind
import com.oblanor.launcher.data.model.ServerStats
import com.oblanor.launcher.data.model.ServiceLine
import com.oblanor.launcher.data.model.StatusEvent
import com.oblanor.launcher.data.prefs.AppPreferences
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tried in order at each position: a v-prefixed dotted number, then a dotted number followed by 版,
 * then any dotted number; case is ignored, so V2.1 also matches.
 */
private val VERSION_REGEX =
    Regex("""(?:v\d+(?:\.\d+)+)|(?:\d+\.\d+(?:\.\d+)*\s*版)|(?:\d+\.\d+(?:\.\d+)*)""", RegexOption.IGNORE_CASE)

/**
 * Returns the first match or an empty string: "Pack v1.2.3 final" gives "v1.2.3", "地图 2.0 版" gives
 * "2.0 版", and a title with no dotted number gives "".
 */
private fun extractVersion(title: String): String = VERSION_REGEX.find(title)?.value?.trim().orEmpty()

/**
 * 基于 OkHttp 的真实 API 实现。
 * 服务地址与 token 均从 [AppPreferences] 读取。
 */
class RealOblanorApi(
    private val prefs: AppPreferences
) : OblanorApi {

    // One client serves all calls, so OkHttp pools connections; the 10 s connect and 20 s read
    // limits apply to every request, including each search page.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Reads the stored value on every call, so a changed address applies to the next request; a
    // blank value falls back to the built-in default.
    private suspend fun base(): String {
        val url = prefs.serverBaseUrl.first()
        return if (url.isBlank()) "http://launcher-api.example" else url
    }

    private suspend fun token(): String = prefs.token.first()

    // ---------------- 资源 ----------------

    /** 搜索 rtsbox.cn 平台资源（POST 表单，逐页聚合，最多 10 页）。 */
    override suspend fun searchResources(
        kind: String,
        keyword: String,
        page: Int,
        pages: Int
    ): PagedResult<ResourceItem> = withContext(Dispatchers.IO) {
        try {
            // Map searches send bbs_id 5 and every other kind sends 4, as classified by
            // ResourceKind.from.
            val bbsId = if (ResourceKind.from(kind) == ResourceKind.MAP) "5" else "4"
            // A blank or whitespace-only keyword is replaced by %.
            val kw = keyword.trim().ifEmpty { "%" }
            val merged = ArrayList<ResourceItem>()
            // The keys are title plus download URL, so the same entry repeated across pages is
            // kept only once.
            val seen = LinkedHashSet<String>()
            // Holds the most recent HTTP or server error, which is returned together with whatever
            // items were collected instead of failing the search.
            var lastError: String? = null
            // At least one and at most ten pages are fetched: page 3 with pages 2 loops over 3 and
            // 4, pages 0 becomes one page, and pages 25 becomes ten.
            val endPage = page + pages.coerceIn(1, 10)
            val searchUrl = prefs.rtsboxApiUrl.first()
            for (p in page until endPage) {
                val body = FormBody.Builder()
                    .add("bbs_id", bbsId)
                    .add("keyword", kw)
                    .add("page", p.toString())
                    .build()
                // Besides the form body, each request carries browser-style headers, the site's
                // referer and origin, and an XMLHttpRequest marker.
                val request = Request.Builder()
                    .url(searchUrl)
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"
                    )
                    .header("Referer", "https://www.rtsbox.cn/")
                    .header("Origin", "https://www.rtsbox.cn")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Accept", "application/json, text/javascript, */*; q=0.01")
                    .post(body).build()
                // use closes each response; inside it, return@use moves on to the next page, while
                // return@withContext ends the whole search.
                client.newCall(request).execute().use { resp ->
                    // 非 2xx：记下错误后继续请求下一页
                    if (!resp.isSuccessful) {
                        // A failing page does not stop the loop, and this error stays set even if
                        // later pages succeed.
                        lastError = "rtsbox HTTP ${resp.code}"
                        return@use
                    }
                    val text = resp.body?.string().orEmpty()
                    // 响应不是 JSON 时直接结束
                    val ts = text.trimStart()
                    // A body that does not start with { or [ ends the search with the items
                    // gathered so far.
                    if (!ts.startsWith("{") && !ts.startsWith("[")) {
                        return@withContext PagedResult(merged, merged.size, lastError)
                    }
                    val root = JSONObject(text)
                    // The JSON code field, not the HTTP status, marks success; a missing code
                    // reads as -1 and also stops the search, with the server's message.
                    if (root.optInt("code", -1) != 200) {
                        lastError = root.optString("message", "rtsbox 返回错误")
                        return@withContext PagedResult(merged, merged.size, lastError)
                    }
                    val data = root.optJSONArray("data")
                        ?: return@withContext PagedResult(merged, merged.size, lastError)
                    var empty = true
                    for (i in 0 until data.length()) {
                        val obj = data.getJSONObject(i)
                        val title = obj.optString("title").trim()
                        val downUrl = obj.optString("downurl").trim()
                        // Entries lacking a title or a download URL are skipped and do not count
                        // as results for this page.
                        if (title.isEmpty() || downUrl.isEmpty()) continue
                        // This is set before the duplicate check, so a page made only of
                        // already-seen entries still counts as non-empty and the loop continues.
                        empty = false
                        // 以「标题+下载直链」去重，避免跨页重复
                        if (!seen.add(title + downUrl)) continue
                        val version = extractVersion(title)
                        val img = obj.optString("img")
                        val pageUrl = obj.optString("bbsurl")
                        // Replaces the characters Windows forbids in file names; for example,
                        // "A/B: C" becomes "A_B_ C".
                        val safeName = title.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                        merged.add(
                            ResourceItem(
                                title = title,
                                kind = kind,
                                version = version,
                                fileName = safeName,
                                coverUrl = img,
                                source = "rtsbox",
                                downUrl = downUrl,
                                bbsUrl = pageUrl
                            )
                        )
                    }
                    // 这一页没有有效结果即提前结束
                    if (empty) return@withContext PagedResult(merged, merged.size, lastError)
                }
            }
            PagedResult(merged, merged.size, lastError)
        } catch (e: Exception) {
            // Any exception from any page returns an empty list with the exception message; items
            // merged before it are not returned.
            PagedResult(emptyList(), 0, "rtsbox 请求失败：${e.message}")
        }
    }

    /** 搜索自建平台的 Mod。 */
    override suspend fun searchPlatformMods(
        keyword: String,
        kind: String,
        page: Int
    ): PagedResult<ResourceItem> = withContext(Dispatchers.IO) {
        try {
            // Only the keyword is URL-encoded; kind and page go into the query as given, and each
            // request asks for 20 items.
            val kw = URLEncoder.encode(keyword.trim(), StandardCharsets.UTF_8.name())
            val url = "${base()}/api/modsList?keyword=$kw&kind=$kind&page=$page&page_size=20"
            // The HTTP status is not checked; the body is parsed either way, and its ok field
            // decides success.
            val text = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                r.body?.string().orEmpty()
            }
            val root = JSONObject(text)
            // A missing ok field counts as failure, with error text from the error field or a
            // default message.
            if (!root.optBoolean("ok", false)) {
                return@withContext PagedResult(
                    emptyList(), 0, root.optString("error", "平台服务返回错误")
                )
            }
            val list = ArrayList<ResourceItem>()
            val items = root.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                // When the server leaves kind or version empty, they fall back to the requested
                // kind and the version extracted from the title; the download URL is built from
                // the base URL and the mod id.
                list.add(
                    ResourceItem(
                        modId = o.optLong("id"),
                        title = o.optString("title"),
                        kind = o.optString("kind").ifEmpty { kind },
                        version = o.optString("version").ifEmpty {
                            extractVersion(o.optString("title"))
                        },
                        description = o.optString("description"),
                        uploader = o.optString("uploader"),
                        fileSize = o.optLong("file_size"),
                        downloads = o.optLong("downloads"),
                        fileName = o.optString("title").replace(Regex("[\\\\/:*?\"<>|]"), "_"),
                        source = "platform",
                        createdTime = o.optString("created_at"),
                        downUrl = "${base()}/api/modsDownload?mod_id=${o.optLong("id")}"
                    )
                )
            }
            // total falls back to the number of items on this page when the server omits it.
            PagedResult(list, root.optInt("total", list.size))
        } catch (e: Exception) {
            PagedResult(emptyList(), 0, "平台服务请求失败：${e.message}")
        }
    }

    // ---------------- 账号/健康 ----------------

    override suspend fun accountHealth(): ApiResult<Map<String, Any?>> =
        requestJson("GET", "/api/health") { obj ->
            mapOf(
                "ok" to obj.optBoolean("ok", false),
                "reachable" to true,
                "service" to obj.optString("service"),
                "version" to obj.optString("version"),
                "users_total" to obj.optLong("users_total")
            )
        }

    // Each endpoint method supplies only a transform, which requestJson calls only on a 2xx reply
    // that parses as a JSON object.
    override suspend fun getCaptcha(): ApiResult<CaptchaData> =
        requestJson("GET", "/api/auth/captcha") { obj ->
            CaptchaData(
                captchaId = obj.optString("captcha_id"),
                prompt = obj.optString("prompt"),
                image = obj.optString("image"),
                expiresIn = obj.optInt("expires_in")
            )
        }

    // loggedIn is set to true because this transform runs only on a 2xx reply.
    override suspend fun login(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String
    ): ApiResult<AccountInfo> = requestJson(
        "POST", "/api/auth/login",
        body = jsonBody(
            mapOf(
                "username" to username,
                "password" to password,
                "captcha_id" to captchaId,
                "captcha_answer" to captchaAnswer
            )
        )
    ) { obj ->
        AccountInfo(
            username = obj.optString("username"),
            loggedIn = true,
            token = obj.optString("token")
        )
    }

    // The reply has the same shape as login's; phone and email are sent as given, empty strings
    // included.
    override suspend fun register(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String,
        phone: String,
        email: String
    ): ApiResult<AccountInfo> = requestJson(
        "POST", "/api/auth/register",
        body = jsonBody(
            mapOf(
                "username" to username,
                "password" to password,
                "captcha_id" to captchaId,
                "captcha_answer" to captchaAnswer,
                "phone" to phone,
                "email" to email
            )
        )
    ) { obj ->
        AccountInfo(
            username = obj.optString("username"),
            loggedIn = true,
            token = obj.optString("token")
        )
    }

    // Sends the bearer token with an empty JSON object body; success is reported as true, and
    // nothing is read from the reply.
    override suspend fun logout(): ApiResult<Boolean> =
        requestJson("POST", "/api/auth/logout", withToken = true) { true }

    // ---------------- 备份 ----------------

    override suspend fun getBackupStatus(): ApiResult<BackupStatus> {
        // 先确认是否登录
        val me = requestJson("GET", "/api/auth/me", withToken = true) { o ->
            mapOf(
                "ok" to o.optBoolean("ok", false),
                "username" to o.optString("username"),
                "has_backup" to o.optBoolean("has_backup", false)
            )
        }
        // me.ok is the request outcome, not the reply's ok field, so any failed auth check,
        // network errors included, comes back as a successful logged-out status.
        if (!me.ok) return ApiResult.success(BackupStatus(false, "none"))
        // 登录后再读取 profile 拿到 updated_at / mods 数量
        return requestJson("GET", "/api/profile", withToken = true) { obj ->
            BackupStatus(
                loggedIn = true,
                mode = if (obj.has("updated_at")) "cloud" else "none",
                backupMods = obj.optJSONArray("mods")?.length() ?: 0,
                installedMods = 0,
                installedMaps = 0,
                lastBackupAt = obj.optString("updated_at")
            )
        }
    }

    // Only mods with a non-blank url are uploaded, so three mods with one blank url send two;
    // preferences_xml is always sent empty.
    override suspend fun backupNow(mods: List<ModBackupItem>): ApiResult<Map<String, Any?>> {
        val modsJson = JSONArray()
        mods.forEach { m ->
            if (m.url.isNotBlank()) {
                modsJson.put(
                    JSONObject().put("title", m.title).put("url", m.url).put("kind", m.kind)
                )
            }
        }
        // preferences_xml 固定为空，只上传 mods 列表
        val payload = JSONObject().put("preferences_xml", "").put("mods", modsJson)
        return requestJson("PUT", "/api/profile", body = jsonBody(payload), withToken = true) { obj ->
            mapOf(
                "ok" to true,
                "mode" to "cloud",
                "mods" to (obj.optJSONArray("mods")?.length() ?: 0),
                "updated_at" to obj.optString("updated_at")
            )
        }
    }

    // Reads the stored profile but returns only its mod count and timestamp, not the mods
    // themselves.
    override suspend fun restore(): ApiResult<Map<String, Any?>> =
        requestJson("GET", "/api/profile", withToken = true) { obj ->
            mapOf(
                "ok" to true,
                "mods" to (obj.optJSONArray("mods")?.length() ?: 0),
                "updated_at" to obj.optString("updated_at")
            )
        }

    // ---------------- 平台状态 ----------------

    override suspend fun getPlatformStatus(): ApiResult<PlatformStatus> =
        requestJson("GET", "/api/status") { obj ->
            val services = ArrayList<ServiceLine>()
            // Missing services or events arrays are read as empty, and a service without a status
            // counts as down.
            val sarr = obj.optJSONArray("services") ?: JSONArray()
            for (i in 0 until sarr.length()) {
                val s = sarr.getJSONObject(i)
                services.add(
                    ServiceLine(
                        name = s.optString("name"),
                        url = s.optString("url"),
                        status = s.optString("status", "down"),
                        latencyMs = s.optInt("latency_ms"),
                        uptime7d = s.optDouble("uptime_7d"),
                        detail = s.optString("detail"),
                        note = s.optString("note")
                    )
                )
            }
            // A missing server object becomes an empty one, which gives a blank hostname and null
            // for every metric.
            val srv = obj.optJSONObject("server") ?: JSONObject()
            val events = ArrayList<StatusEvent>()
            val eArr = obj.optJSONArray("events") ?: JSONArray()
            for (i in 0 until eArr.length()) {
                val e = eArr.getJSONObject(i)
                events.add(
                    StatusEvent(
                        service = e.optString("service"),
                        level = e.optString("level"),
                        detail = e.optString("detail"),
                        time = e.optString("time")
                    )
                )
            }
            // Each metric is null when its key is absent or JSON null, because optDouble alone
            // would return NaN for those cases.
            PlatformStatus(
                checkedAt = obj.optString("checked_at"),
                services = services,
                server = ServerStats(
                    hostname = srv.optString("hostname"),
                    cpuPercent = if (srv.has("cpu_percent") && !srv.isNull("cpu_percent"))
                        srv.optDouble("cpu_percent") else null,
                    load1min = if (srv.has("load_1min") && !srv.isNull("load_1min"))
                        srv.optDouble("load_1min") else null,
                    memoryPercent = if (srv.has("memory_percent") && !srv.isNull("memory_percent"))
                        srv.optDouble("memory_percent") else null,
                    diskPercent = if (srv.has("disk_percent") && !srv.isNull("disk_percent"))
                        srv.optDouble("disk_percent") else null,
                    uptimeHours = if (srv.has("uptime_hours") && !srv.isNull("uptime_hours"))
                        srv.optDouble("uptime_hours") else null
                ),
                events = events
            )
        }

    // ---------------- 帮助方法 ----------------

    private fun jsonBody(map: Map<String, String>): RequestBody =
        JSONObject(map).toString().toRequestBody(jsonMedia)

    // Both jsonBody overloads send UTF-8 JSON; the map form turns emptyMap() into the {} body used
    // by bodiless POST and PUT calls.
    private fun jsonBody(obj: JSONObject): RequestBody = obj.toString().toRequestBody(jsonMedia)

    private suspend fun <T> requestJson(
        method: String,
        path: String,
        body: RequestBody? = null,
        withToken: Boolean = false,
        transform: (JSONObject) -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            val url = base() + path
            val builder = Request.Builder().url(url)
            if (withToken) {
                val t = token()
                if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
            }
            // POST and PUT without a body send {}; any other method passes body through, null
            // included.
            when (method) {
                "GET" -> builder.get()
                "POST" -> builder.post(body ?: jsonBody(emptyMap()))
                "PUT" -> builder.put(body ?: jsonBody(emptyMap()))
                else -> builder.method(method, body)
            }
            val resp = client.newCall(builder.build()).execute()
            val text = resp.body?.string().orEmpty()
            // Error text comes from the error field, then detail, then the status code: a 401 with
            // {"detail":"expired"} gives "expired", and a non-JSON 502 page gives the HTTP 502
            // message.
            if (!resp.isSuccessful) {
                // 依次取 error、detail 字段，都没有时回退为 HTTP 状态码
                val errObj = runCatching { JSONObject(text) }.getOrNull()
                val msg = errObj?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: errObj?.optString("detail")?.takeIf { it.isNotEmpty() }
                    ?: "服务返回 HTTP ${resp.code}"
                ApiResult.failure(msg)
            } else {
                // A 2xx body that is not a JSON object makes JSONObject throw, which lands in the
                // generic branch below.
                ApiResult.success(transform(JSONObject(text)))
            }
        } catch (e: IOException) {
            // IOException is caught first so that connection problems get their own message; parse
            // errors fall to the next branch.
            ApiResult.failure("无法连接服务：${e.message}")
        } catch (e: Exception) {
            ApiResult.failure("请求失败：${e.message}")
        }
    }
}
