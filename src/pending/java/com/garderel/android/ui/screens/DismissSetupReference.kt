package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference; the name and "dismissSetup()V" descriptor must match the HomeViewModel
 * member.
 */
private class DismissSetupReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "dismissSetup", "dismissSetup()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeViewModel).dismissSetup()
    }
}
