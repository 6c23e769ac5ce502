/*
 * Undoes a lifecycle hookup when its Compose effect is disposed. It first detaches the observer
 * from the lifecycle, then tells the view model the screen is no longer visible.
 */
package com.garderel.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garderel.shared.chat.ChatViewModel

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewModel: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        viewModel.setVisible(false)
    }
}
