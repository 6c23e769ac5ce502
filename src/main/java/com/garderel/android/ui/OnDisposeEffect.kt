package com.garderel.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Detaches the lifecycle observer when the effect leaves composition. */
class OnDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Otherwise the lifecycle keeps calling the observer after its composition has gone.
     */
    override fun dispose() { lifecycle.removeObserver(observer) }
}
