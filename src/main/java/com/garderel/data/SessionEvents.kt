/*
 * Lets any caller raise an unauthorized signal that current collectors of unauthorized receive;
 * nothing is replayed to later collectors.
 */
package com.garderel.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Signale une session non autorisée. */
class SessionEvents {
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val unauthorized: SharedFlow<Unit> = _unauthorized
    /**
     * tryEmit never suspends; its Boolean result is discarded.
     */
    fun notifyUnauthorized() { _unauthorized.tryEmit(Unit) }
}
