/*
 * Returned from a Compose DisposableEffect, it tears down a barcode scanner when the effect leaves
 * composition.
 */
package com.garderel.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.BarcodeView

internal class ScannerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val barcodeView: BarcodeView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The torch is switched off before pause, while the camera is still open to receive the
        // command.
        barcodeView.setTorch(false)
        barcodeView.pause()
    }
}
