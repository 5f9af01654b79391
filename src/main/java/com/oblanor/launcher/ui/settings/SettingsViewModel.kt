/*
 * Holds the launcher's settings screen state and writes each change back to the app's stored
 * preferences. load() reads the server address, APK address, demo-mode flag and chosen mods folder
 * from the preference flows into Compose state. The UI edits the URL fields directly, and the save
 * and toggle methods persist them and show a toast. The mods-folder methods recompute the folder
 * description through ModsFolderResolver, and the all-files-access methods check or request
 * Android's storage manager permission.
 */
package com.oblanor.launcher.ui.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblanor.launcher.appContainer
import com.oblanor.launcher.util.ModsFolderResolver
import com.oblanor.launcher.util.ToastManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = getApplication<Application>().appContainer.preferences

    /**
     * Public setters let the UI edit these two fields on each keystroke; nothing is stored until
     * saveServerBaseUrl or saveApkUrl runs. Saving before load() finishes would store the initial
     * empty string.
     */
    var serverBaseUrl by mutableStateOf("")
    var apkUrl by mutableStateOf("")
    var mockMode by mutableStateOf(true)
        private set
    var modsTreeUri by mutableStateOf("")
        private set
    var modsDirDescription by mutableStateOf("")
        private set
    var allFilesAccess by mutableStateOf(false)
        private set

    fun load() {
        viewModelScope.launch {
            // first() takes a single snapshot of each preference, so later changes made elsewhere
            // are not picked up until load() runs again.
            serverBaseUrl = prefs.serverBaseUrl.first()
            apkUrl = prefs.gameApkUrl.first()
            mockMode = prefs.useMockApi.first()
            modsTreeUri = prefs.modsTreeUri.first()
            modsDirDescription = ModsFolderResolver.describe(getApplication(), modsTreeUri)
            // Environment.isExternalStorageManager exists only from Android 11 (API 30); the
            // short-circuit skips the call on older versions, which always report false.
            allFilesAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    Environment.isExternalStorageManager()
        }
    }

    fun checkAllFilesAccess() {
        allFilesAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Environment.isExternalStorageManager()
    }

    fun openAllFilesAccessSettings(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + context.packageName))
            )
        } catch (e: Exception) {
            // If the dedicated all-files-access screen cannot be started, the app's general
            // details page opens instead; a failure here is not caught.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.packageName))
            )
        }
    }

    fun saveServerBaseUrl() {
        viewModelScope.launch {
            prefs.setServerBaseUrl(serverBaseUrl)
            ToastManager.show("服务器地址已保存")
        }
    }

    fun saveApkUrl() {
        viewModelScope.launch {
            prefs.setGameApkUrl(apkUrl)
            ToastManager.show("APK 下载地址已保存")
        }
    }

    fun toggleMock(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setUseMockApi(enabled)
            // The shown state flips only after the preference write returns.
            mockMode = enabled
            ToastManager.show(
                if (enabled) "已开启演示模式（模拟数据）" else "已关闭演示模式"
            )
        }
    }

    /** 重新检测游戏 Mods 目录 */
    fun refreshModsDir() {
        viewModelScope.launch {
            modsDirDescription = ModsFolderResolver.describe(getApplication(), modsTreeUri)
            ToastManager.show("已重新检测模组目录")
        }
    }

    /** 保存用户用目录选择器手动指定的模组目录 */
    fun saveModsTreeUri(uri: String) {
        viewModelScope.launch {
            prefs.setModsTreeUri(uri)
            modsTreeUri = uri
            modsDirDescription = ModsFolderResolver.describe(getApplication(), uri)
            // A blank URI clears the manual choice. It is still stored, and the description is
            // recomputed for the blank value.
            if (uri.isBlank()) {
                ToastManager.show("已清除手动选择")
            } else {
                // 校验所选目录是否像游戏根目录：下面应该有 files 子目录
                val doc = runCatching {
                    DocumentFile.fromTreeUri(getApplication(), Uri.parse(uri))
                }.getOrNull()
                // The warning shows only when the tree opened and has no child named "files". If
                // parsing or opening failed, doc is null and the plain success toast shows.
                if (doc != null && doc.findFile("files") == null) {
                    ToastManager.show("已保存，但所选目录下未找到 files 子目录，可能不是游戏目录")
                } else {
                    ToastManager.show("模组目录已保存")
                }
            }
        }
    }
}
