/*
 * Adapts the ZXing embedded scanner's BarcodeCallback to a plain Kotlin function, passing each
 * decoded barcode's text to onScanned.
 */
package com.garderel.android.ui.screens

import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult

internal class ScannerCallback(
    private val onScanned: (String) -> Unit
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult) {
        val text: String = result.text
        onScanned(text)
    }
}
