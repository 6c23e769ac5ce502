package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeclineContactReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, HomeViewModel::class.java, "declineContact", "declineContact(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * The receiver is cast on every call, so a receiver of the wrong type fails only when invoked,
     * not when constructed.
     */
    override fun invoke(value: String) {
        (this.receiver as HomeViewModel).declineContact(value)
    }
}
