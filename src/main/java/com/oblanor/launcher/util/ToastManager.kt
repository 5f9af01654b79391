package com.oblanor.launcher.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** 全局 Toast：任意线程调用，都在主线程显示。 */
object ToastManager {
    private lateinit var appContext: Context
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun show(message: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
    }
}
