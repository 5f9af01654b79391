/*
 * A captcha challenge from the server; captchaId is what login and register send as captcha_id.
 */
package com.oblanor.launcher.data.model

data class CaptchaData(
    val captchaId: String = "",
    val prompt: String = "",
    val image: String = "",
    val expiresIn: Int = 0,
)
