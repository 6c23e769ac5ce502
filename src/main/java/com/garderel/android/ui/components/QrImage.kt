/*
 * Draws a text token as a QR code inside a white, rounded, padded card. The composable holds a
 * nullable bitmap state keyed on the token and launches an effect that encodes the token on the
 * default dispatcher. The image appears only once that state is filled, so the card stays empty
 * until then.
 */
package com.garderel.android.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/**
 * Renders [token] as a QR code on device with the zxing-core writer. The
 * bitmap is encoded off the main thread and shown on a white rounded card.
 */
@Composable
fun QrCodeImage(token: String, modifier: Modifier = Modifier) {
    // Keyed on token, so a new token starts again from null and the previous code is not shown for
    // it.
    val qr = remember(token) {
        androidx.compose.runtime.mutableStateOf<Bitmap?>(null)
    }
    // Restarts when the token changes, cancelling any render still running for the old one.
    androidx.compose.runtime.LaunchedEffect(token) {
        qr.value = withContext(Dispatchers.Default) { renderQr(token) }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        qr.value?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Encodes at medium error correction with no quiet zone, so the card's padding and white
 * background serve as the margin.
 */
private fun renderQr(content: String): Bitmap {
    val size = 512
    val matrix = QRCodeWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
    )
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val row = y * size
        for (x in 0 until size) {
            // Row-major fill: the module at x=3, y=2 goes to index 2*512+3 = 1027.
            pixels[row + x] = if (matrix.get(x, y)) BLACK else WHITE
        }
    }
    // RGB_565 has no alpha channel, which the two opaque colors do not need.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
}
