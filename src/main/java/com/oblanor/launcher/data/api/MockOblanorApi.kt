/*
 * Serves the launcher's platform API from built-in sample data: each call suspends briefly, then
 * returns either a fixed record or a filtered slice of the companion lists. Both searches filter
 * by a lowercase substring match on title or uploader, then cut the result into pages of PAGE_SIZE
 * items. Login and registration check their input fields and accept only the answer "4" to the
 * single fixed captcha. No state is kept between calls, so logging in, backing up or restoring
 * leaves every later response unchanged.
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
import com.oblanor.launcher.data.model.ServerStats
import com.oblanor.launcher.data.model.ServiceLine
import com.oblanor.launcher.data.model.StatusEvent

import kotlinx.coroutines.delay

/**
 * 平台 API 的模拟实现：每个方法短暂延迟后返回虚构数据。
 *
 * 覆盖的能力：
 *  - 资源搜索（searchResources，kind="map" 时为地图）
 *  - 平台自有资源（searchPlatformMods）
 *  - 验证码、登录、注册、登出（getCaptcha / login / register / logout）
 *  - 备份查询 / 备份 / 恢复（getBackupStatus / backupNow / restore）
 *  - 平台状态——服务状态 + 服务器状态（getPlatformStatus）
 *  - 服务健康检查（accountHealth）
 */
class MockOblanorApi : OblanorApi {

    /**
     * Page width for both search methods: page p covers indices (p-1)*20 up to, but not including,
     * p*20 of the filtered list.
     */
    private val PAGE_SIZE = 20
    /**
     * Shared by every call except logout, which waits 200 ms.
     */
    private val MOCK_DELAY_MS = 500L

    /**
     * Returns the same captcha every time. Its id is non-empty, so passing it back to login or
     * register turns on the answer check. expiresIn is not enforced anywhere in this class.
     */
    override suspend fun getCaptcha(): ApiResult<CaptchaData> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            CaptchaData(
                captchaId = "mock-captcha",
                prompt = "3 + 1 = ?",
                expiresIn = 300
            )
        )
    }

    /**
     * kind equal to "map", ignoring case, selects the maps; any other value, including an empty
     * one, selects the mods.
     */
    override suspend fun searchResources(
        kind: String,
        keyword: String,
        page: Int,
        pages: Int
    ): PagedResult<ResourceItem> {
        delay(MOCK_DELAY_MS)

        val source = if (kind.equals("map", ignoreCase = true)) MOCK_MAPS else MOCK_MODS
        // A keyword that is empty or only whitespace returns the whole source list. Descriptions
        // are never searched.
        val trimmed = keyword.trim().lowercase()
        val filtered = if (trimmed.isEmpty()) source else source.filter {
            it.title.lowercase().contains(trimmed) || it.uploader.lowercase().contains(trimmed)
        }

        // 模拟后端 pages 语义：从 page 页起合并 pages 页的结果（去重 + 打标）
        val merged = mutableListOf<ResourceItem>()
        val seen = linkedSetOf<String>()
        // pages is clamped to 1..10, so 0 or a negative value still reads one page and 50 reads
        // ten. For example, page=2 with pages=3 gives end=5, so the loop reads pages 2, 3 and 4.
        val end = page + pages.coerceIn(1, 10)
        for (p in page until end) {
            val start = (p - 1) * PAGE_SIZE
            // A start past the end yields an empty chunk, and that empty chunk also ends the loop
            // through the short-page check below.
            val chunk = if (start >= filtered.size) emptyList()
            else filtered.drop(start).take(PAGE_SIZE)
            for (item in chunk) {
                // An item whose key was already seen on an earlier page is skipped, so the first
                // occurrence wins and the merge order is kept.
                val key = item.title + item.downUrl
                if (seen.add(key)) {
                    // The item is copied, so the shared companion lists are never modified. Every
                    // returned item is unpinned and carries the same source tag.
                    merged += item.copy(pinned = false, source = "rtsbox")
                }
            }
            // A short page means the filtered list is exhausted. With 8 mods, page=1 and pages=5,
            // the loop stops after one pass and returns 8 items.
            if (chunk.size < PAGE_SIZE) break // 后续页已无结果
        }
        // total counts all matches, not the merged items. With 8 mods and page=2, items is empty
        // but total is 8.
        return PagedResult(items = merged, total = filtered.size)
    }

    /**
     * Returns a single page with no merging or de-duplication. Note that keyword comes before kind
     * here, the reverse of searchResources.
     */
    override suspend fun searchPlatformMods(
        keyword: String,
        kind: String,
        page: Int
    ): PagedResult<ResourceItem> {
        delay(MOCK_DELAY_MS)

        // Platform uploaders carry the "OBLANOR 平台·" prefix, so the keyword "oblanor" matches every
        // platform item.
        val source = if (kind.equals("map", ignoreCase = true)) PLATFORM_MAPS else PLATFORM_MODS
        val trimmed = keyword.trim().lowercase()
        val filtered = if (trimmed.isEmpty()) source else source.filter {
            it.title.lowercase().contains(trimmed) || it.uploader.lowercase().contains(trimmed)
        }

        // coerceAtLeast makes page 0 or a negative page behave like page 1. With page=2 and 8
        // matches, start is 20, which is at least 8, so the result is empty.
        val start = ((page - 1) * PAGE_SIZE).coerceAtLeast(0)
        val items = if (start >= filtered.size) emptyList() else
            filtered.drop(start).take(PAGE_SIZE).map { it.copy(source = "platform") }
        return PagedResult(items = items, total = filtered.size)
    }

    /**
     * The values are untyped, so callers must cast them: ok and reachable are Booleans and
     * users_total is an Int.
     */
    override suspend fun accountHealth(): ApiResult<Map<String, Any?>> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            mapOf(
                "ok" to true,
                "reachable" to true,
                "service" to "OBLANOR 配套服务（模拟）",
                "version" to "0.0.0-mock",
                "users_total" to 128
            )
        )
    }

    /**
     * Checks run in order: empty fields first, then the captcha. Only the username is trimmed, so
     * a password of spaces counts as filled.
     */
    override suspend fun login(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String
    ): ApiResult<AccountInfo> {
        delay(MOCK_DELAY_MS)
        val name = username.trim()
        if (name.isEmpty() || password.isEmpty()) {
            return ApiResult.failure("用户名与密码不能为空")
        }
        // 模拟判定：答案必须为 MockOblanorApi.getCaptcha 生成的 "3 + 1 = ?" 的预期结果“4”
        if (captchaId.isNotEmpty() && captchaAnswer.trim() != "4") {
            // Reached only when a captchaId was supplied. An empty captchaId skips the answer
            // check, and the answer is trimmed first, so " 4 " is accepted.
            return ApiResult.failure("验证码错误（演示模式下请输入 4）")
        }
        // The token is derived from the trimmed name alone, so logging in twice as the same user
        // yields the same token.
        return ApiResult.success(AccountInfo(username = name, loggedIn = true, token = "mock-token-$name"))
    }

    /**
     * Checks run in order: name and password length, then contact details, then the captcha. The
     * password length counts raw characters, so six spaces pass.
     */
    override suspend fun register(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String,
        phone: String,
        email: String
    ): ApiResult<AccountInfo> {
        delay(MOCK_DELAY_MS)
        val uname = username.trim()
        if (uname.isEmpty() || password.length < 6) {
            return ApiResult.failure("用户名不能为空且密码至少 6 位")
        }
        // One non-empty field is enough and neither is format-checked; phone and email are not
        // trimmed, so a single space counts as filled in.
        if (phone.isEmpty() && email.isEmpty()) {
            return ApiResult.failure("手机号或邮箱至少填写一项")
        }
        // 模拟判定：答案必须为 MockOblanorApi.getCaptcha 生成的 "3 + 1 = ?" 的预期结果“4”
        if (captchaId.isNotEmpty() && captchaAnswer.trim() != "4") {
            return ApiResult.failure("验证码错误（演示模式下请输入 4）")
        }
        // A successful registration is returned as already logged in, so no separate login call
        // follows.
        return ApiResult.success(AccountInfo(username = uname, loggedIn = true, token = "mock-token-$uname"))
    }

    /**
     * Always succeeds, after a shorter wait than the other calls.
     */
    override suspend fun logout(): ApiResult<Boolean> {
        delay(200)
        return ApiResult.success(true)
    }

    /**
     * The values are fixed: loggedIn is false and mode is local regardless of any earlier login or
     * backup.
     */
    override suspend fun getBackupStatus(): ApiResult<BackupStatus> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            BackupStatus(
                loggedIn = false,
                mode = "local",
                backupMods = 5,
                installedMods = 6,
                installedMaps = 4,
                lastBackupAt = "2026-08-07 22:10:00"
            )
        )
    }

    /**
     * Only the mods count reflects the argument. The list is not stored, so getBackupStatus still
     * reports 5 backed-up mods afterwards.
     */
    override suspend fun backupNow(mods: List<ModBackupItem>): ApiResult<Map<String, Any?>> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            mapOf(
                "ok" to true,
                "mode" to "cloud",
                "mods" to mods.size,
                "updated_at" to "2026-08-08 00:00:00"
            )
        )
    }

    /**
     * Returns a fixed nested map in which only preferences are marked as restored.
     */
    override suspend fun restore(): ApiResult<Map<String, Any?>> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            mapOf(
                "ok" to true,
                "mode" to "local",
                "restored" to mapOf("preferences" to true)
            )
        )
    }

    /**
     * A fixed snapshot in which one service is down, with latency 0 and a detail text; the others
     * are normal. The events are listed newest first.
     */
    override suspend fun getPlatformStatus(): ApiResult<PlatformStatus> {
        delay(MOCK_DELAY_MS)
        return ApiResult.success(
            PlatformStatus(
                checkedAt = "2026-08-08 00:05:00",
                services = listOf(
                    ServiceLine(
                        name = "游戏下载主源",
                        url = "http://mirror.launcher.example/",
                        status = "normal", latencyMs = 42, uptime7d = 99.8
                    ),
                    ServiceLine(
                        name = "游戏下载备用",
                        url = "https://download-backup.launcher.example/",
                        status = "normal", latencyMs = 87, uptime7d = 97.2
                    ),
                    ServiceLine(
                        name = "模组站 rtsbox",
                        url = "https://www.rtsbox.cn/",
                        status = "down", latencyMs = 0, uptime7d = 65.4,
                        detail = "连接超时"
                    ),
                    ServiceLine(
                        name = "账号服务",
                        url = "http://account.launcher.example/",
                        status = "normal", latencyMs = 35, uptime7d = 99.9
                    ),
                    ServiceLine(
                        name = "frp server",
                        url = "http://203.0.113.10:38938/",
                        status = "normal", latencyMs = 28, uptime7d = 100.0
                    ),
                    ServiceLine(
                        name = "启动器官网",
                        url = "https://launcher.example/",
                        status = "normal", latencyMs = 66, uptime7d = 99.5
                    )
                ),
                server = ServerStats(
                    hostname = "demo-cloud (模拟)",
                    cpuPercent = 12.5,
                    load1min = 0.31,
                    memoryPercent = 58.2,
                    diskPercent = 41.0,
                    uptimeHours = 326.4
                ),
                events = listOf(
                    StatusEvent("模组站 rtsbox", "down", "连接超时", "2026-08-07T23:55:10Z"),
                    StatusEvent("模组站 rtsbox", "normal", "HTTP 200", "2026-08-07T21:30:02Z"),
                    StatusEvent("游戏下载主源", "normal", "HTTP 200", "2026-08-07T20:12:44Z")
                )
            )
        )
    }

    companion object {
        /**
         * Eight sample mods form the base for both mod searches. They must be declared before
         * PLATFORM_MODS, which maps over them during initialization.
         */
        private val MOCK_MODS = listOf(
            item("二战前线 v2.0", "mod", "经典二战题材单位包，含坦克、步兵、空军", "MockAuthor", 8_400_000, 12_340, "v2.0"),
            item("装甲军团", "mod", "大规模装甲集群战斗单位", "天锝", 12_600_000, 8_920, "1.8"),
            item("超级单位包", "mod", "超强单兵单位合集，适合娱乐局", "CQRWL开发组", 3_200_000, 21_450, "v3.1"),
            item("星球大战单位", "mod", "星战题材光剑与飞船单位", "modder_x", 15_800_000, 6_730, "2.0版"),
            item("中世纪战争", "mod", "骑士与城堡的中世纪对抗", "龙骑", 5_600_000, 4_210, "v1.2"),
            item("未来科技包", "mod", "磁暴、激光、护盾等未来科技单位", "量子", 9_100_000, 9_880, "3.5"),
            item("冷兵器时代", "mod", "冷兵器单位：刀盾、弓箭、攻城器械", "老兵", 4_400_000, 3_540, "v1.0"),
            item("海上霸主", "mod", "新增多款海军单位与舰船", "海军上将", 11_200_000, 7_160, "1.4")
        )

        private val MOCK_MAPS = listOf(
            item("冰岛对决", "map", "冰雪地图，中间冰面可通行", "地图师A", 1_200_000, 15_230, "v2.2"),
            item("沙漠要塞", "map", "沙漠地形，中央要塞攻防", "地图师B", 980_000, 9_870, "v1.1"),
            item("群岛争霸", "map", "多岛屿地图，海上争夺", "地图师C", 2_100_000, 12_450, "3.0"),
            item("峡谷激战", "map", "峡谷地形，适合小规模对抗", "地图师D", 760_000, 5_620, "v1.0"),
            item("森林迷城", "map", "茂密森林，视野受限的游击战", "地图师E", 1_500_000, 7_840, "v2.0"),
            item("雪原攻防", "map", "雪原对称地图，公平竞技", "地图师A", 1_100_000, 11_090, "1.6"),
            item("环形山", "map", "环形陨石坑地形", "地图师F", 1_350_000, 4_310, "v0.9"),
            item("两河平原", "map", "两条大河分割平原", "地图师G", 890_000, 6_660, "v1.3")
        )

        // 平台自有资源：重新编号，并在上传者前加平台前缀以区分来源。
        private val PLATFORM_MODS = MOCK_MODS.mapIndexed { i, src ->
            src.copy(modId = (i + 1).toLong(), uploader = "OBLANOR 平台·${src.uploader}")
        }

        /**
         * Ids run from 101 to 108, so they cannot collide with the platform mod ids 1 to 8.
         */
        private val PLATFORM_MAPS = MOCK_MAPS.mapIndexed { i, src ->
            src.copy(modId = (i + 100 + 1).toLong(), uploader = "OBLANOR 平台·${src.uploader}")
        }

        private fun item(
            title: String, kind: String, desc: String, uploader: String,
            size: Long, downloads: Long, version: String
        ): ResourceItem {
            // 由标题派生文件名：文件名非法字符替换为下划线
            val safe = title.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            return ResourceItem(
                title = title, kind = kind, version = version, description = desc,
                uploader = uploader, fileSize = size, downloads = downloads,
                fileName = safe,
                // 模拟下载地址：卡片下载要求地址非空，模拟模式下不会真正请求
                downUrl = "mock://$kind/$safe"
            )
        }
    }
}
