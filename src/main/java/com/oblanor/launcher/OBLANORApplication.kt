package com.oblanor.launcher

import android.app.Application
import android.content.Context
import com.oblanor.launcher.util.ToastManager

class OBLANORApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        ToastManager.init(this)
        container = AppContainer(this)
    }
}

/**
 * Throws unless the application class is OBLANORApplication and its onCreate has already run.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as OBLANORApplication).container
