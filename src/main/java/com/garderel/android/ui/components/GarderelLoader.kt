package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingXl
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/** Indeterminate spinner, [size] dp wide, in the primary colour unless [color] is given. */
@Composable
fun GarderelLoader(
    modifier: Modifier = Modifier,
    size: Int = 24,
    color: Color = LocalGarderelColors.current.primary,
) {
    CircularProgressIndicator(
        modifier = modifier.size(size.dp),
        color = color,
        strokeWidth = if (size < 20) 2.dp else 3.dp,
    )
}

/** [GarderelLoader] centred in all the space it is given. */
@Composable
fun GarderelLoaderCentered(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().padding(spacingXl), contentAlignment = Alignment.Center) {
        GarderelLoader()
    }
}

/**
 * A file's icon on a [tint] circle, drawn in [fg]. [progress] rings the circle: a value in 0..1
 * shows how far a transfer is, a negative one spins (busy), null draws no ring.
 */
@Composable
fun FileCircle(
    icon: GarderelIcon,
    tint: Color,
    fg: Color,
    progress: Float? = null,
    modifier: Modifier = Modifier,
) {
    Box(modifier.size(40.dp).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon.resId()), contentDescription = null, modifier = Modifier.size(20.dp), tint = fg)
        when {
            progress == null -> Unit
            progress < 0f -> CircularProgressIndicator(Modifier.fillMaxSize(), color = fg, strokeWidth = 2.dp)
            else -> CircularProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxSize(), color = fg, strokeWidth = 2.dp)
        }
    }
}
