/*
 * Holds one call's outcome; the factories keep ok matched to whichever of data or error is set.
 */
package com.oblanor.launcher.data.model

/** 接口返回统一包装：成功时携带 data，失败时携带 message。 */
data class ApiResult<out T>(
    val ok: Boolean,
    val data: T? = null,
    val error: String? = null,
) {
    companion object {
        fun <T> success(data: T) = ApiResult(true, data, null)
        fun <T> failure(message: String): ApiResult<T> = ApiResult(false, null, message)
    }
}
