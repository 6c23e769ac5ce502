/*
 * Shows an image fetched from a URL with Coil and covers its area with the theme's gray until the
 * fetch succeeds.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.garderel.android.ui.theme.LocalGarderelColors

/** Remote image with a gray placeholder shown until the image has loaded. */
@Composable
fun GarderelRemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Keyed on url, so a new url resets this to false and brings the gray back; only onSuccess
    // sets it true, so after a failed load the gray stays.
    var loaded by remember(url) { mutableStateOf(false) }
    val colors = LocalGarderelColors.current

    // Both children fill the box, and the image, drawn later, sits above the placeholder.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (!loaded) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(colors.gray200),
            )
        }
        // With a null url nothing is requested and the gray box stays shown.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                onSuccess = { loaded = true },
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
    }
}
