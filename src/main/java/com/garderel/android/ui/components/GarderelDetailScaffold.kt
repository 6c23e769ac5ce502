package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.radiusL
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// =============================================================================
//  GarderelDetailScaffold — building block (layout only)
//
//  Lays out the detail screen: a tall poster that scrolls away, a header block
//  that overlaps the poster's bottom edge, a page tab bar and swipeable page
//  content. It owns no domain logic — the caller supplies the tabs, the poster,
//  the header and the per-tab page content.
//
//  Scroll is one shared [Modifier.nestedScroll]:
//    • [collapse] tracks the scrolled-away portion of the poster + header
//      block. Pulling up collapses it before the pages scroll; pushing down
//      restores it with the scroll the pages left unconsumed.
//    • The poster + header container shrinks by [collapse] (never below the
//      status bar + 56 dp bar), so the tabs and pages take the freed space.
//    • Past the header, a full-width compact title bar fades in over the top,
//      and the circles behind the back button and actions fade out.
// =============================================================================

private val HeaderOverlap: Dp = 24.dp

/** The default hero poster height of [GarderelDetailScaffold]. */
val GarderelPosterHeight: Dp = 220.dp
@get:JvmName("garderelPosterHeight")
val garderelPosterHeight: Dp = GarderelPosterHeight

/**
 * Detail-screen chrome: a tall [poster] that scrolls away, the [header] block
 * overlapping the poster's bottom edge, the [tabs] row and fully swipeable
 * [page] content. A back arrow and the trailing [actions] stay pinned at the
 * top; a compact title bar showing [compactTitle] fades in once collapsed.
 *
 * @param posterHeight the poster's fixed height.
 * @param selectedIndex / [onSelected] the active page, owned by the caller.
 * @param canScrollForward consulted before each collapse step; the poster only
 *   collapses while it returns `true`.
 * @param actions trailing icon row at the top end. It receives the circle alpha
 *   used by the back button, so its buttons can fade their circles in step.
 */
@Composable
fun GarderelDetailScaffold(
    onBack: () -> Unit,
    compactTitle: String,
    tabs: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    posterHeight: Dp = GarderelPosterHeight,
    canScrollForward: () -> Boolean = { true },
    actions: @Composable RowScope.(circleAlpha: () -> Float) -> Unit = {},
    poster: @Composable BoxScope.() -> Unit,
    header: @Composable ColumnScope.() -> Unit,
    page: @Composable (Int) -> Unit,
) {
    val c = LocalGarderelColors.current
    val density = LocalDensity.current
    // This holds pixels scrolled away, kept between 0 and collapseRange() by the connection below.
    var collapse by remember { mutableFloatStateOf(0f) }
    // Measured height of the poster + header container.
    var posterHeightPx by remember { mutableFloatStateOf(0f) }
    // 0 → 1 as the compact title bar fades in.
    var titleProgress by remember { mutableFloatStateOf(0f) }
    val statusBarPx = WindowInsets.statusBars.getTop(density)
    // The collapsed bar covers the status bar plus 56 dp. It is recomputed when the status bar
    // inset changes, and that change resets collapseRange.
    val collapsedBarPx = statusBarPx + with(density) { 56.dp.toPx() }
    // This reads posterHeightPx on each call, so it follows the latest measurement without
    // recomposing. Before the first layout it is 0, so the range is 0 and nothing collapses.
    // Example: a 400 px container and a 184 px bar give a range of 216.
    val collapseRange = remember(collapsedBarPx) {
        { (posterHeightPx - collapsedBarPx).coerceAtLeast(0f) }
    }
    // ONE nested-scroll owner for the whole collapse: pulling up collapses the
    // poster FIRST, then lets the pages scroll; pushing down restores the poster
    // only with the scroll the pages left unconsumed. Keyed on the range and the predicate, so a new
    // status bar inset or a new canScrollForward from the caller reaches it.
    val connection = remember(collapseRange, canScrollForward) {
        object : NestedScrollConnection {
            // Pull up: slide the poster away BEFORE the pages scroll.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A negative y is an upward pull. The scroll consumed here is subtracted before
                // the pages see it. Example: range 216, collapse 200, available -30 consumes 16,
                // and the pages get the remaining -14.
                if (available.y < 0f && collapse < collapseRange() && canScrollForward()) {
                    val consumed = minOf(collapseRange() - collapse, -available.y)
                    collapse += consumed
                    return Offset(0f, -consumed)
                }
                return Offset.Zero
            }
            // Push down (pages settled back at the top): restore the poster.
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // This only gets what the pages left over, so the pages return to their top before
                // the poster starts restoring.
                if (available.y > 0f && collapse > 0f) {
                    val give = minOf(collapse, available.y)
                    collapse -= give
                    return Offset(0f, give)
                }
                return Offset.Zero
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.background)
            .nestedScroll(connection),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The poster + header container is placed `collapse` px higher and its
            // HEIGHT shrinks by the same amount, so the tabs below take the freed
            // space. `clipToBounds` cuts off what has scrolled away.
            val posterContainerMod = Modifier
                .clipToBounds()
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // This is the height before shrinking, because measuring does not depend on
                    // collapse. It feeds collapseRange and is a state write during layout.
                    posterHeightPx = placeable.height.toFloat()
                    val cy = collapse.roundToInt()
                    // The floor keeps the container at least as tall as the collapsed bar even if
                    // rounding pushes cy past the range. Example: 400 - 216 = 184.
                    val h = (placeable.height - cy).coerceAtLeast(collapsedBarPx.roundToInt())
                    // Placing the content cy px up while the box shrinks by cy makes the content
                    // look scrolled. The clipToBounds applied before this modifier hides what sits
                    // above the top.
                    layout(placeable.width, h) { placeable.place(0, -cy) }
                }
            Column(
                modifier = posterContainerMod,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Poster at a FIXED drawn height; it lags behind the scroll for a
                // parallax effect.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(posterHeight)
                        .graphicsLayer { translationY = collapse * 0.45f },
                    contentAlignment = Alignment.TopStart,
                ) {
                    poster()
                }
                DetailHeaderBlock(header)
            }
            // weight(1f) gives the pages all the height the shrinking container frees.
            PagedTabs(tabs, selectedIndex, onSelected, Modifier.weight(1f)) { index -> page(index) }
        }

        val posterPx = with(density) { posterHeight.toPx() }
        val overlapPx = with(density) { HeaderOverlap.toPx() }
        val barPx = with(density) { 56.dp.toPx() }
        val titleAlpha = remember(posterPx, overlapPx, collapsedBarPx, barPx) {
            {
                // Fades in over one bar height, centred on the collapse at which the
                // header's top edge reaches the bottom of the collapsed bar.
                val start = posterPx - overlapPx - collapsedBarPx - barPx / 2f
                // Example at density 2 with a 72 px status bar: posterPx 440, overlapPx 48,
                // collapsedBarPx 184 and barPx 112 give start 152. The alpha is 0 at collapse 152,
                // 0.5 at 208 (where the header top meets the bar) and 1 at 264.
                val a = ((collapse - start) / barPx).coerceIn(0f, 1f)
                // Writing titleProgress here is how the circles learn the fade. It changes only
                // when the title bar's layer evaluates this lambda, and circleAlpha follows it as
                // 1 - a.
                titleProgress = a
                a
            }
        }
        // Declared after the Column, this bar draws over the pages. The buttons declared below
        // draw over this bar.
        CompactTitleBar(
            compactTitle,
            titleAlpha,
            collapsedBarPx,
            Modifier.align(Alignment.TopCenter),
        )
        // This remember has no keys because the lambda reads titleProgress state whenever it is
        // called.
        val circleAlpha = remember { { 1f - titleProgress } }
        GarderelDetailIconButton(
            GarderelIcon.ArrowBack,
            onBack,
            circleAlpha,
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(spacingXs),
        )
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(spacingXs),
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
        ) {
            actions(circleAlpha)
        }
    }
}

/**
 * The header block under the poster: pulled up by [HeaderOverlap] so it
 * overlaps the poster's bottom edge, on the page background with rounded top
 * corners.
 */
@Composable
private fun DetailHeaderBlock(
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalGarderelColors.current
    val density = LocalDensity.current
    // This is rounded to whole pixels so the shortened height and the placement offset match
    // exactly.
    val tuckPx = with(density) { HeaderOverlap.roundToPx() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Report a height `tuckPx` shorter and draw shifted up by as much.
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The reported height drops by tuckPx and the content moves up by the same amount,
                // so the header overlaps the poster and nothing below it gets a gap.
                layout(placeable.width, placeable.height - tuckPx) { placeable.place(0, -tuckPx) }
            }
            .background(
                c.background,
                RoundedCornerShape(radiusL, radiusL, 0.dp, 0.dp),
            )
            .padding(start = spacingM, top = spacingM + spacingXs, end = spacingM),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Full-width compact title bar, [heightPx] tall, on the `surface` color. Its
 * [alpha] is read in the draw phase, so fading it needs no recomposition.
 */
@Composable
private fun CompactTitleBar(
    title: String,
    alpha: () -> Float,
    heightPx: Float,
    modifier: Modifier = Modifier,
) {
    val c = LocalGarderelColors.current
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(with(density) { heightPx.toDp() })
            .graphicsLayer { this.alpha = alpha() }
            .background(c.surface),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            modifier = Modifier
                // Push the title below the OS bar, clear of the back and action icons.
                .statusBarsPadding()
                .padding(horizontal = 64.dp),
            color = c.text_primary,
            maxLines = 1,
            style = GarderelType.titleSmall,
        )
    }
}

/** Reusable circular detail chrome button: 40 dp circle + 20 dp icon, `surface`
 *  fill whose alpha the caller drives through [circleAlpha]. */
@Composable
fun GarderelDetailIconButton(
    icon: GarderelIcon,
    onClick: () -> Unit,
    circleAlpha: () -> Float,
    modifier: Modifier = Modifier,
    tint: (@Composable () -> Color)? = null,
    enabled: Boolean = true,
) {
    val c = LocalGarderelColors.current
    // The tint lambda is composable and is invoked during composition. When it is null the icon
    // falls back to text_primary.
    val tintColor = tint?.invoke() ?: c.text_primary
    Box(
        modifier = modifier
            .size(40.dp)
            .drawBehind {
                // The caller may pass any value, so it is clamped to a valid alpha. It is read
                // while drawing, so a change redraws without recomposing.
                drawCircle(color = c.surface, alpha = circleAlpha().coerceIn(0f, 1f))
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon.resId()),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tintColor,
        )
    }
}

/** Draws the content [offset] higher and shortens its reported height by as much. */
fun Modifier.overlapPoster(offset: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val overlapPx = offset.roundToPx()
    // Heights cannot be negative, so the result is clamped. Example: 30 px of content with a 48 px
    // offset reports 0 and still draws 48 px higher.
    val h = (placeable.height - overlapPx).coerceAtLeast(0)
    layout(placeable.width, h) {
        placeable.place(0, -overlapPx)
    }
}
