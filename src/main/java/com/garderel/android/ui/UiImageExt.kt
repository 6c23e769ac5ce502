/*
 * Turns a UiImage into a Compose Painter: icons resolve through resId to a local resource, and
 * URLs load asynchronously with Coil.
 */
package com.garderel.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import coil.compose.rememberAsyncImagePainter
import com.garderel.shared.designsystem.resId
import com.garderel.shared.resources.UiImage

@Composable
fun UiImage.painter(): Painter = when (this) {
    is UiImage.Icon -> painterResource(icon.resId())
    is UiImage.Url -> rememberAsyncImagePainter(url)
}
