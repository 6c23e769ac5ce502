package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity-1 reference bound to a receiver; any receiver other than a HomeViewModel makes invoke
 * throw ClassCastException.
 */
private class ConfirmContactReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, HomeViewModel::class.java, "confirmContact", "confirmContact(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(value: String) {
        (this.receiver as HomeViewModel).confirmContact(value)
    }
}
