/*
 * Exposes HomeViewModel.startGame as a no-argument callable; invoke fails with ClassCastException
 * when the receiver is not a HomeViewModel.
 */
package com.oblanor.launcher.ui.home

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartGameReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "startGame", "startGame()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as HomeViewModel).startGame()
    }
}
