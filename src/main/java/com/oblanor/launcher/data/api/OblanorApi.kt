/*
 * Declares the server calls the launcher makes, in three groups: account sign-in and health,
 * resource search and platform status, and cloud backup of mod lists.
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

/**
 * 云服务端接口契约。
 */
interface OblanorApi {
    // ---- auth ----
    suspend fun getCaptcha(): ApiResult<CaptchaData>
    /**
     * The captchaId sent here is the same server field, captcha_id, that getCaptcha reads into
     * CaptchaData.
     */
    suspend fun register(username: String, password: String, captchaId: String, captchaAnswer: String, phone: String, email: String): ApiResult<AccountInfo>
    suspend fun login(username: String, password: String, captchaId: String, captchaAnswer: String): ApiResult<AccountInfo>
    suspend fun logout(): ApiResult<Boolean>
    suspend fun accountHealth(): ApiResult<Map<String, Any?>>

    // ---- resources ----
    suspend fun getPlatformStatus(): ApiResult<PlatformStatus>
    /**
     * Unlike the ApiResult calls, searches return PagedResult, which carries error text alongside
     * any partial items.
     */
    suspend fun searchResources(kind: String, keyword: String, page: Int, pages: Int): PagedResult<ResourceItem>
    suspend fun searchPlatformMods(keyword: String, kind: String, page: Int): PagedResult<ResourceItem>

    // ---- backup ----
    suspend fun getBackupStatus(): ApiResult<BackupStatus>
    /**
     * backupNow uploads a mod list and restore reads it back; both return loosely typed maps.
     */
    suspend fun backupNow(mods: List<ModBackupItem>): ApiResult<Map<String, Any?>>
    suspend fun restore(): ApiResult<Map<String, Any?>>
}
