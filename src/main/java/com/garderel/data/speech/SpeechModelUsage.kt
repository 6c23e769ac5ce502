package com.garderel.data.speech

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Arbitrates the speech model between recognition ([use]) and removal ([whenIdle]): a removal
 * never runs while recognition uses the model, and recognition waits for a removal in progress.
 */
class SpeechModelUsage {
    private val lock = Mutex()
    private val _inUse = MutableStateFlow(false)
    val inUse: StateFlow<Boolean> = _inUse.asStateFlow()

    suspend fun <T> use(block: suspend () -> T): T = lock.withLock {
        _inUse.value = true
        try {
            block()
        } finally {
            _inUse.value = false
        }
    }

    /** Runs [block] if the model is idle: Removed when it returns true, Failed when false; Busy while in use. */
    suspend fun whenIdle(block: suspend () -> Boolean): ModelRemoval {
        if (!lock.tryLock()) return ModelRemoval.Busy
        return try {
            if (block()) ModelRemoval.Removed else ModelRemoval.Failed
        } finally {
            lock.unlock()
        }
    }
}
