/*
 * Undoes the home screen's lifecycle registration when its Compose effect is disposed, detaching
 * the observer and then reporting home as no longer visible.
 */
package com.garderel.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garderel.shared.home.HomeViewModel

private class HomeScreenObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Runs on every disposal, including configuration changes.
        viewModel.setHomeVisible(false)
    }
}
