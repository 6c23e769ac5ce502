/*
 * Draws loading placeholders in Compose. One shimmer box paints a three-stop horizontal gradient
 * whose position follows an infinite 0-to-1 float that restarts every 1100 ms. The row, list and
 * card skeletons only arrange several such boxes at fixed sizes inside padded rows or columns.
 * Each box creates its own infinite transition rather than sharing one. Colors come from
 * LocalGarderelColors, so these composables read whatever palette that local provides where they
 * are composed.
 */
package com.garderel.android.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.radiusS
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS

/**
 * Animated shimmer placeholder used while data loads — a
 * `gray200 → background → gray200` gradient sweep driven by a single
 * infinite float transition.
 */
@Composable
fun GarderelShimmerBox(
    modifier: Modifier = Modifier,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(radiusS),
) {
    val colors = LocalGarderelColors.current
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Reading the value through the delegate makes the box recompose on every animation frame, so
    // the gradient moves.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer-progress",
    )
    val base = colors.gray200
    val highlight = colors.background
    // Maps progress 0..1 onto a start offset of -400..400 pixels. For example, progress 0.25 gives
    // -200, so the gradient runs from -200 to 200. Beyond the band the default clamp tile mode
    // extends the base color.
    val translate = (progress * 2f - 1f) * 400f
    val brush = Brush.horizontalGradient(
        colors = listOf(base, highlight, base),
        startX = translate,
        endX = translate + 400f,
    )
    // Clipping before the background keeps the gradient inside the shape, such as the circle used
    // for avatars.
    Box(
        modifier = modifier
            .clip(shape)
            .background(brush),
    )
}

/** Row skeleton: circular avatar, two text lines and a short trailing line. */
@Composable
fun GarderelRowSkeleton(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacingM, vertical = spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GarderelShimmerBox(
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
        )
        // The weight gives this column the width left after the 48 dp avatar, the 28 dp trailing
        // box and the spacing. The fractional widths below are taken of that remainder.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            GarderelShimmerBox(Modifier.fillMaxWidth(0.55f).height(14.dp))
            GarderelShimmerBox(Modifier.fillMaxWidth(0.8f).height(12.dp))
        }
        GarderelShimmerBox(Modifier.width(28.dp).height(12.dp))
    }
}

/** Renders [rows] row skeletons stacked vertically. */
@Composable
fun GarderelListSkeleton(
    rows: Int = 7,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // A count of zero or less repeats nothing and leaves an empty column. Each row uses its
        // default modifier.
        repeat(rows) { GarderelRowSkeleton() }
    }
}

/** Card-style skeleton with three lines. */
@Composable
fun GarderelCardSkeleton(modifier: Modifier = Modifier) {
    val colors = LocalGarderelColors.current
    // Modifier order matters here. The surface fills the rounded clip, and only then does the
    // padding inset the shimmer lines.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusL))
            .background(colors.surface)
            .padding(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        GarderelShimmerBox(Modifier.fillMaxWidth(0.4f).height(16.dp))
        GarderelShimmerBox(Modifier.fillMaxWidth(0.9f).height(12.dp))
        GarderelShimmerBox(Modifier.fillMaxWidth(0.7f).height(12.dp))
    }
}
