/*
 * Holds the Compose state for an account screen: session flags, login and register form fields
 * with their captcha, and the cloud backup status, backed by the app container's repository and
 * preferences. initState reads the stored username once, then fetches backup status if signed in
 * or a captcha if not. Login and register send the current captchaId with the trimmed answer. On
 * failure they toast and load a fresh captcha; on success they save the session and refresh backup
 * status. Each action runs on viewModelScope and sets busy only around its repository call.
 */
package com.oblanor.launcher.ui.account

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblanor.launcher.data.model.BackupStatus
import com.oblanor.launcher.util.ToastManager
import com.oblanor.launcher.appContainer
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class AccountViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = app.appContainer.repository
    private val prefs = app.appContainer.preferences

    /**
     * Set to true by a successful login or register, false by logout, and at start derived from
     * whether the stored username is non-empty.
     */
    var loggedIn by mutableStateOf(false); private set
    var accountName by mutableStateOf(""); private set
    var backupStatus by mutableStateOf<BackupStatus?>(null); private set
    var busy by mutableStateOf(false); private set

    /**
     * Changed only through changeMode, which accepts any string without checking it.
     */
    var mode by mutableStateOf("login"); private set
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var confirm by mutableStateOf("")
    var phone by mutableStateOf("")
    var email by mutableStateOf("")
    var captcha by mutableStateOf("")
    /**
     * Replaced only by loadCaptcha; when the fetch fails, the prompt shows the error text while
     * the old id is kept.
     */
    var captchaId by mutableStateOf(""); private set
    var captchaPrompt by mutableStateOf(""); private set

    fun initState() {
        viewModelScope.launch {
            accountName = prefs.username.first()
            loggedIn = accountName.isNotEmpty()
            if (loggedIn) refreshBackupStatus() else loadCaptcha()
        }
    }

    fun changeMode(m: String) { mode = m }

    fun loadCaptcha() {
        viewModelScope.launch {
            val r = repo.getCaptcha()
            if (r.ok && r.data != null) {
                captchaId = r.data.captchaId
                captchaPrompt = r.data.prompt
                // Clearing the answer keeps an answer typed for the previous challenge from being
                // sent with the new id.
                captcha = ""
            } else captchaPrompt = r.error ?: "验证码获取失败"
        }
    }

    fun login() {
        viewModelScope.launch {
            busy = true
            val r = repo.login(username, password, captchaId, captcha.trim())
            // Busy is cleared before the result is checked, so both failure and success unlock the
            // form.
            busy = false
            if (!r.ok || r.data == null) { ToastManager.show(r.error ?: "登录失败"); loadCaptcha(); return@launch }
            repo.saveLogin(r.data)
            accountName = r.data.username; loggedIn = true
            ToastManager.show("登录成功，欢迎回来 ${r.data.username}")
            refreshBackupStatus()
        }
    }

    fun register() {
        viewModelScope.launch {
            // A mismatch returns before busy is set or any request is sent, so the captcha is not
            // reloaded.
            if (password != confirm) { ToastManager.show("两次输入的密码不一致"); return@launch }
            busy = true
            val r = repo.register(username, password, captchaId, captcha.trim(), phone, email)
            busy = false
            if (!r.ok || r.data == null) { ToastManager.show(r.error ?: "注册失败"); loadCaptcha(); return@launch }
            repo.saveLogin(r.data)
            accountName = r.data.username; loggedIn = true
            ToastManager.show("注册成功，已自动登录")
            refreshBackupStatus()
        }
    }

    fun logout() {
        // The login form shown next needs a captcha, as after a logged-out start.
        viewModelScope.launch { repo.logout(); loggedIn = false; accountName = ""; backupStatus = null; ToastManager.show("已退出登录"); loadCaptcha() }
    }

    fun refreshBackupStatus() {
        viewModelScope.launch {
            val r = repo.getBackupStatus()
            // On failure the previous status stays shown rather than being cleared.
            if (r.ok) backupStatus = r.data
        }
    }

    fun backup() {
        viewModelScope.launch {
            busy = true
            // Takes a snapshot of the completed mods at the moment of the call.
            val mods = getApplication<Application>().appContainer.downloadManager.completedMods.value
            val r = repo.backupNow(mods)
            busy = false
            if (r.ok) { ToastManager.show("备份成功（云端 ${r.data?.get("mods")} 个模组）"); refreshBackupStatus() }
            else ToastManager.show(r.error ?: "备份失败")
        }
    }

    fun restore() {
        viewModelScope.launch {
            busy = true
            val r = repo.restore()
            busy = false
            if (r.ok) ToastManager.show("恢复成功")
            else ToastManager.show(r.error ?: "恢复失败")
        }
    }
}
