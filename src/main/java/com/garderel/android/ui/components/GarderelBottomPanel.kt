package com.garderel.android.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Title line for a bottom panel: semi-bold, up to two lines, ellipsized.
 */
@Composable
fun PanelTitle(text: String) {
    val colors = LocalGarderelColors.current
    androidx.compose.material3.Text(
        text = text,
        style = GarderelType.titleSmall,
        color = colors.text_primary,
        fontWeight = FontWeight.SemiBold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A height a bottom panel can rest at, as a [fraction] of the screen height. */
enum class PanelDetent(val fraction: Float) { Half(0.5f), Expanded(0.9f) }

/**
 * A bottom panel shown in a popup above a dimmed scrim. Its height is capped by the current
 * detent from [availableDetents]; dragging the handle or scrolling the content moves between
 * detents, and dragging down from the smallest one dismisses the panel.
 *
 * - Tap the scrim or press back to dismiss.
 * - While the panel is pulled above its rest position, a surface-colored slab fills the gap
 *   beneath it.
 */
@Composable
fun GarderelBottomPanel(
    onDismiss: () -> Unit,
    availableDetents: List<PanelDetent> = listOf(PanelDetent.Half),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalGarderelColors.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // This is only a start offset: the panel is composed 600dp below rest and slides up in the
    // launch effect.
    val sheetHeightPx = with(density) { 600.dp.toPx() }
    // When the panel is released more than this far below rest, the release counts as a pull down.
    // A downward fling over 3000 px/s counts too.
    val dismissPx = with(density) { 140.dp.toPx() }

    var detentIndex by remember { mutableStateOf(0) } // 0 = smallest
    // Detents are ordered by fraction, so detentIndex counts up from the smallest. The list must
    // not be empty, because sorted[detentIndex] is read on every composition.
    val sorted = remember(availableDetents) { availableDetents.sortedBy { it.fraction } }
    // The cap is a fraction of the screen height. For example, a 0.5 fraction on an 800dp screen
    // gives 400dp. Changing detentIndex retargets this, and animatedHeight eases to the new cap.
    val restHeight = (androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp *
        sorted[detentIndex].fraction).dp
    val animatedHeight by androidx.compose.animation.core.animateDpAsState(
        targetValue = restHeight,
        label = "detent",
    )

    // 0 = at rest, +offset = down toward dismiss, -offset = pulled up above rest.
    val offset = remember { Animatable(sheetHeightPx) }
    var animateIn by remember { mutableStateOf(false) }
    val scrimAlphaAnim by animateFloatAsState(
        targetValue = if (animateIn) 1f else 0f,
        animationSpec = tween(220),
        label = "scrim",
    )
    // Guards dismiss so that scrim taps, back presses and the popup's own dismiss request, in any
    // mix, call onDismiss only once.
    var closing by remember { mutableStateOf(false) }

    fun dismiss() {
        if (closing) return
        closing = true
        animateIn = false
        scope.launch {
            // Slides past the 600dp start offset while the scrim fades out in parallel. onDismiss
            // runs only after this slide finishes.
            offset.animateTo(
                with(density) { 700.dp.toPx() },
                tween(200),
            )
            onDismiss()
        }
    }

    fun settle(velocity: Float = 0f) {
        val rest = offset.value
        val shouldDown = rest > dismissPx || velocity > 3000f
        val shouldUp = rest < -with(density) { 24.dp.toPx() } || velocity < -2500f
        val lastIndex = sorted.lastIndex
        when {
            // Both down branches need the panel below rest. A downward fling while the panel is
            // pulled above rest falls through to the up or spring-back cases.
            shouldDown && rest > 0f && detentIndex > 0 -> {
                // Pulling down from a larger detent returns to the next smaller one.
                detentIndex -= 1
                scope.launch { offset.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 1500f)) }
            }
            // A pull down dismisses only from the smallest detent.
            shouldDown && rest > 0f -> dismiss()
            // shouldUp has no position check, so a fast upward fling steps up even from below
            // rest. At the largest detent the panel just springs back.
            shouldUp && detentIndex < lastIndex -> {
                detentIndex += 1
                scope.launch { offset.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 1500f)) }
            }
            else -> scope.launch { offset.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 1500f)) }
        }
    }

    // Follows the finger while the panel is at or below rest. Past the rest position only the
    // overshoot is damped (less when a larger detent is still available), down to a 48dp limit.
    fun dragBy(delta: Float) {
        val above = detentIndex < sorted.lastIndex
        val resistance = if (above) 0.6f else 0.35f
        // Only the part of the move past rest is damped. Example: offset 10px, delta -30px,
        // resistance 0.6 gives 0 + (-20 × 0.6) = -12px.
        val next = when {
            delta >= 0f -> offset.value + delta
            offset.value + delta >= 0f -> offset.value + delta
            else -> minOf(offset.value, 0f) +
                (delta - (if (offset.value > 0f) -offset.value else 0f)) * resistance
        }
        // snapTo follows the finger without animation. The -48dp floor bounds how far above rest
        // the panel can be pulled.
        scope.launch { offset.snapTo(next.coerceAtLeast(-with(density) { 48.dp.toPx() })) }
    }

    // Scrolling inside the content moves the panel: an upward scroll first brings a lowered
    // panel back to rest, and downward user scroll left over by the content drags it down.
    val nestedConnection = remember {
        object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource,
            ): Offset {
                // Consumes the whole upward scroll while the panel is lowered, so the content does
                // not scroll until the panel is back at rest.
                if (available.y < 0 && offset.value > 0f) {
                    dragBy(available.y); return available
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource,
            ): Offset {
                // Only user drags move the panel. Leftover downward scroll from a content fling is
                // left alone.
                if (available.y > 0 &&
                    source == androidx.compose.ui.input.nestedscroll.NestedScrollSource.UserInput) {
                    dragBy(available.y); return available
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (offset.value == 0f) return Velocity.Zero // inner content handles its own fling
                // Any other offset settles to a detent or dismisses. The whole velocity is
                // consumed, so the content does not fling as well.
                settle(available.y); return available
            }
        }
    }

    // Runs once on entry: it fades the scrim in and springs the panel up from the 600dp start
    // offset.
    LaunchedEffect(Unit) {
        animateIn = true
        offset.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 400f))
    }

    Popup(
        onDismissRequest = { dismiss() },
        properties = PopupProperties(focusable = true),
    ) {
        BackHandler { dismiss() }

        Box(Modifier.fillMaxSize()) {
            // Scrim — tap to dismiss.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = scrimAlphaAnim }
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { dismiss() },
            )

            // Fills the gap below the panel while it is pulled above its rest position.
            val coverDp = with(density) { (-offset.value).coerceAtLeast(0f).toDp() }
            if (coverDp > 0.dp) {
                // The extra 1dp overlaps the panel's bottom edge, so pixel rounding leaves no seam
                // between the two.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(coverDp + 1.dp)
                        .background(colors.surface),
                )
            }

            // Modifier order matters here. offset comes before clip and background, so the whole
            // surface moves. The inset paddings sit inside the background, so the surface color
            // runs under the navigation bar and keyboard. heightIn is applied inside those
            // paddings, so the detent cap limits only the area left after the insets.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .offset { IntOffset(0, offset.value.roundToInt()) }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(colors.surface)
                    .navigationBarsPadding()
                    .imePadding()
                    .heightIn(max = animatedHeight)
                    .nestedScroll(nestedConnection),
            ) {
            val dragState = rememberDraggableState { delta -> dragBy(delta) }

            // Drag handle — dragging here moves the panel between detents.
            Box(
                Modifier
                    .fillMaxWidth()
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Vertical,
                        onDragStopped = { velocity -> settle(velocity) },
                    )
                    .padding(
                        top = spacingXs,
                        bottom = spacingXs,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .clip(RoundedCornerShape(radiusFull))
                        .background(colors.border),
                )
            }

            // Content is natural height (the panel grows to fit it) and scrolls only once it hits
            // the current detent height cap above. Animating the size keeps content changes from
            // snapping.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacingM)
                    .padding(bottom = spacingM)
                    .animateContentSize(animationSpec = spring(stiffness = 400f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
            }
        }
    }
}
