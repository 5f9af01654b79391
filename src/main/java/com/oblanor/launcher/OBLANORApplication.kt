package com.oblanor.launcher

import android.app.Application
import android.content.Context

class OBLANORApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}

/**
 * Throws unless the application class is OBLANORApplication and its onCreate has already run.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as OBLANORApplication).container
