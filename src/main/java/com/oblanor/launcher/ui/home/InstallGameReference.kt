/*
 * Exposes HomeViewModel.installGame as a no-argument function on the given receiver; the name and
 * signature strings identify that target to Kotlin reflection.
 */
package com.oblanor.launcher.ui.home

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InstallGameReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "installGame", "installGame()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as HomeViewModel).installGame()
    }
}
