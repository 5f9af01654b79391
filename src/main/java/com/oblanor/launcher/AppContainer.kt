/*
 * Builds one AppPreferences and hands that same instance to the repository and the download
 * manager, so all three share one set of settings.
 */
package com.oblanor.launcher

import android.content.Context
import com.oblanor.launcher.data.OblanorRepository
import com.oblanor.launcher.data.download.DownloadManager
import com.oblanor.launcher.data.prefs.AppPreferences

/**
 * 手动依赖容器。
 */
class AppContainer(context: Context) {
    val preferences = AppPreferences(context)
    val repository = OblanorRepository(context, preferences)
    val downloadManager = DownloadManager(context, preferences)
}
