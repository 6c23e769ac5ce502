package com.garderel.data

import java.io.IOException

/** True when [t] (or one of its causes) is a transport failure: no route, refused, reset, timed out. */
fun isNetworkFailure(t: Throwable): Boolean =
    generateSequence(t) { it.cause.takeIf { cause -> cause !== it } }.any { it is IOException }

@JvmName("isNetworkFailureOf")
fun Throwable.isNetworkFailure(): Boolean = isNetworkFailure(this)
