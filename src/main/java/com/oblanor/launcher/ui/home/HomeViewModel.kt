/*
 * Backs the launcher's home screen with Compose-observable state. refresh reloads the
 * installed-game info, any downloaded APK and the platform status from the repository. startGame
 * and installGame act on that state and report through toasts. downloadGameApk reads the APK
 * address and mock flag from preferences, starts a real or mock download, suspends until the task
 * finishes, then records the APK, shows a notice for five seconds and tries to install. The state
 * properties have private setters, so only these methods change them.
 */
package com.oblanor.launcher.ui.home

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblanor.launcher.data.model.GameInfo
import com.oblanor.launcher.data.model.PlatformStatus
import com.oblanor.launcher.util.GameHelper
import com.oblanor.launcher.util.ToastManager
import com.oblanor.launcher.data.OblanorRepository
import com.oblanor.launcher.data.download.DownloadManager
import com.oblanor.launcher.appContainer
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: OblanorRepository = app.appContainer.repository
    val downloadManager: DownloadManager = app.appContainer.downloadManager

    var gameInfo by mutableStateOf(GameInfo())
        private set
    var status by mutableStateOf<PlatformStatus?>(null)
        private set
    var statusError by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var showGameNotice by mutableStateOf(false)
        private set
    var downloadedApk by mutableStateOf<File?>(null)
        private set

    fun refresh() {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            gameInfo = GameHelper.checkInstalled(ctx)
            downloadedApk = GameHelper.findDownloadedApk(ctx)
            // loading is set only after the local checks, so it covers just the repository call,
            // and the old error is cleared before the new request.
            loading = true
            statusError = null
            val r = repo.getPlatformStatus()
            if (r.ok) {
                status = r.data
            } else {
                // Falls back to a fixed message when the failed result carries no error text.
                statusError = r.error ?: "服务状态获取失败"
            }
            loading = false
        }
    }

    fun startGame() {
        val ctx = getApplication<Application>()
        if (GameHelper.launchGame(ctx)) {
            ToastManager.show("正在启动游戏…")
        } else {
            ToastManager.show("启动失败：未安装游戏")
        }
    }

    fun downloadGameApk() {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            val url = ctx.appContainer.preferences.gameApkUrl.first()
            // A blank address stops here, before any download task is created.
            if (url.isBlank()) {
                ToastManager.show("游戏本体下载地址待定，请通过 Google Play 获取正版")
                return@launch
            }
            val mock = ctx.appContainer.preferences.useMockApi.first()
            val taskId = if (mock) {
                downloadManager.startMockDownload("铁锈战争安卓版", "game", 900_000_000L)
            } else {
                downloadManager.startDownload(url, "铁锈战争安卓版", "game")
            }
            ToastManager.show("开始下载游戏本体")
            // Wait until the task reaches a terminal state
            downloadManager.tasks.first { map -> map[taskId]?.isDone == true }
            val task = downloadManager.tasks.value[taskId]
            // Any finished status other than "completed" ends here, leaving downloadedApk and the
            // notice untouched.
            if (task?.status != "completed") return@launch
            downloadedApk = GameHelper.findDownloadedApk(ctx)
            showGameNotice = true
            delay(5000)
            showGameNotice = false
            // If installApk returns false, the toast points to the home install button, which
            // retries through installGame with the same downloadedApk.
            downloadedApk?.let { apk ->
                if (!GameHelper.installApk(ctx, apk)) {
                    ToastManager.show("请允许「安装未知应用」权限后，点击首页安装按钮完成安装")
                }
            }
        }
    }

    fun installGame() {
        val ctx = getApplication<Application>()
        // Copied to a local so the null check and the install use the same file.
        val apk = downloadedApk
        if (apk == null) {
            ToastManager.show("未找到已下载的游戏安装包")
            return
        }
        if (!GameHelper.installApk(ctx, apk)) {
            ToastManager.show("已跳转系统设置，请允许「安装未知应用」后重试")
        }
    }
}
