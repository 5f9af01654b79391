/*
 * Routes every backend call through api(), which reads the useMockApi preference on each call and
 * returns either the in-memory mock or a lazily built real client. Most methods forward their
 * arguments and return the client's result unchanged, while logout and saveLogin also write
 * account data to AppPreferences. Because the flag is read per call, changing the setting affects
 * the next request without recreating the repository.
 */
package com.oblanor.launcher.data

import android.content.Context

import com.oblanor.launcher.data.api.OblanorApi
import com.oblanor.launcher.data.api.MockOblanorApi
import com.oblanor.launcher.data.api.RealOblanorApi
import com.oblanor.launcher.data.model.AccountInfo
import com.oblanor.launcher.data.model.ApiResult
import com.oblanor.launcher.data.model.BackupStatus
import com.oblanor.launcher.data.model.CaptchaData
import com.oblanor.launcher.data.model.ModBackupItem
import com.oblanor.launcher.data.model.PagedResult
import com.oblanor.launcher.data.model.PlatformStatus
import com.oblanor.launcher.data.model.ResourceItem
import com.oblanor.launcher.data.prefs.AppPreferences

import kotlinx.coroutines.flow.first

/**
 * 后端仓库 —— 统一门户，按设置在模拟与真实 [api] 之间切换。
 */
class OblanorRepository(
    private val context: Context,
    private val prefs: AppPreferences
) {
    private val mockApi: OblanorApi = MockOblanorApi()
    /**
     * Built on the first non-mock call and reused after that; it stays null for as long as only
     * mock mode is used.
     */
    private var realApi: OblanorApi? = null

    /**
     * For example, two calls with the flag false build RealOblanorApi once and return that same
     * instance the second time.
     */
    private suspend fun api(): OblanorApi {
        val mock = prefs.useMockApi.first()
        return if (mock) {
            mockApi
        } else {
            realApi ?: RealOblanorApi(prefs).also { realApi = it }
        }
    }

    suspend fun isMockMode(): Boolean = prefs.useMockApi.first()

    suspend fun searchResources(
        kind: String,
        keyword: String,
        page: Int,
        pages: Int
    ): PagedResult<ResourceItem> = api().searchResources(kind, keyword, page, pages)

    suspend fun searchPlatformMods(
        keyword: String,
        kind: String,
        page: Int
    ): PagedResult<ResourceItem> = api().searchPlatformMods(keyword, kind, page)

    suspend fun accountHealth(): ApiResult<Map<String, Any?>> = api().accountHealth()

    suspend fun getCaptcha(): ApiResult<CaptchaData> = api().getCaptcha()

    suspend fun login(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String
    ): ApiResult<AccountInfo> = api().login(username, password, captchaId, captchaAnswer)

    suspend fun register(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String,
        phone: String,
        email: String
    ): ApiResult<AccountInfo> = api().register(username, password, captchaId, captchaAnswer, phone, email)

    suspend fun logout(): ApiResult<Boolean> {
        // The stored account is cleared after the remote call returns, whatever result it carries,
        // so a failed logout still signs out locally.
        val r = api().logout()
        prefs.clearAccount()
        return r
    }

    suspend fun saveLogin(info: AccountInfo) {
        // Only the username and token from AccountInfo are persisted; no network call is made.
        prefs.setAccount(info.username, info.token)
    }

    suspend fun getBackupStatus(): ApiResult<BackupStatus> = api().getBackupStatus()

    suspend fun backupNow(mods: List<ModBackupItem>): ApiResult<Map<String, Any?>> = api().backupNow(mods)

    suspend fun restore(): ApiResult<Map<String, Any?>> = api().restore()

    suspend fun getPlatformStatus(): ApiResult<PlatformStatus> = api().getPlatformStatus()
}
