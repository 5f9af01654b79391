/*
 * Binds HomeViewModel.downloadGameApk to a receiver as a zero-argument function; invoke casts the
 * receiver, so a receiver of any other type throws ClassCastException.
 */
package com.oblanor.launcher.ui.home

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadGameApkReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "downloadGameApk", "downloadGameApk()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as HomeViewModel).downloadGameApk()
    }
}
