/*
 * Loads platform status from the app container's repository on demand and exposes the result, a
 * loading flag and an error message as Compose state that only this class can write.
 */
package com.oblanor.launcher.ui.status

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblanor.launcher.appContainer
import com.oblanor.launcher.data.model.PlatformStatus
import kotlinx.coroutines.launch

class StatusViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = app.appContainer.repository
    var status by mutableStateOf<PlatformStatus?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error before each request, while status keeps its last value
            // until a successful result replaces it.
            loading = true; error = null
            try {
                val r = repo.getPlatformStatus()
                if (r.ok) status = r.data else error = r.error
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                // Runs after success, a failed result or an exception, so loading is reset on
                // every path.
                loading = false
            }
        }
    }
}
