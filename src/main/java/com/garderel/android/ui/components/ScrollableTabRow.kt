/*
 * Draws a horizontally scrollable row of text tabs with a 2dp underline indicator, and pairs it
 * with a pager so that swiping pages and tapping tabs stay in step. Each tab writes its measured
 * width and x position into two state lists. The indicator's left and right edges are derived from
 * those lists, either animated toward the selected tab or interpolated from a fractional page
 * position. PagedTabs supplies the pager's current page plus its offset fraction as that position,
 * turns tab taps into pager scrolls, and reports settled pages back through onSelected.
 */
package com.garderel.android.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.pow

@Composable
fun ScrollableTabRow(
    tabs: List<String>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    indicatorProgress: Float? = null,
) {
    val colors = LocalGarderelColors.current
    val density = LocalDensity.current
    val scrollState = rememberScrollState()
    // Both lists are sized to tabs.size once, on first composition, and hold 0.dp until each tab's
    // onGloballyPositioned callback fills in its slot, so the indicator has no width before the
    // first layout.
    val tabWidths = remember { mutableStateListOf<Dp>().apply { repeat(tabs.size) { add(0.dp) } } }
    val tabOffsets = remember { mutableStateListOf<Dp>().apply { repeat(tabs.size) { add(0.dp) } } }
    // The left edge animates over 260 ms and the right edge over 200 ms, so the right edge settles
    // first and the indicator's width changes briefly while it moves to a new tab.
    val animatedLeft by animateDpAsState(
        targetValue = tabOffsets.getOrElse(selectedIndex) { 0.dp },
        animationSpec = tween(260),
        label = "indicatorLeft",
    )
    val animatedRight by animateDpAsState(
        targetValue = tabOffsets.getOrElse(selectedIndex) { 0.dp } + tabWidths.getOrElse(selectedIndex) { 0.dp },
        animationSpec = tween(200),
        label = "indicatorRight",
    )
    // Example: a progress of 1.3 gives fromIndex 1, toIndex 2 and frac 0.3, so the left edge moves
    // 0.3^1.45 ≈ 0.17 of the way and the right edge moves 0.3^0.7 ≈ 0.43, which stretches the
    // indicator mid-swipe. On the last tab, toIndex clamps to fromIndex, so the indicator stays
    // put.
    val indicatorLeft = if (indicatorProgress == null || tabs.isEmpty()) animatedLeft else {
        val fromIndex = indicatorProgress.toInt().coerceIn(0, tabs.lastIndex)
        val toIndex = (fromIndex + 1).coerceIn(0, tabs.lastIndex)
        val frac = (indicatorProgress - fromIndex).coerceIn(0f, 1f)
        val fromX = tabOffsets.getOrElse(fromIndex) { 0.dp }
        val toX = tabOffsets.getOrElse(toIndex) { 0.dp }
        // Asymmetric easing: the left edge eases in, the right edge eases out
        val leadProgress = frac.pow(1.45f)
        lerp(fromX, toX, leadProgress)
    }
    val indicatorRight = if (indicatorProgress == null || tabs.isEmpty()) animatedRight else {
        val fromIndex = indicatorProgress.toInt().coerceIn(0, tabs.lastIndex)
        val toIndex = (fromIndex + 1).coerceIn(0, tabs.lastIndex)
        val frac = (indicatorProgress - fromIndex).coerceIn(0f, 1f)
        val fromX = tabOffsets.getOrElse(fromIndex) { 0.dp }
        val toX = tabOffsets.getOrElse(toIndex) { 0.dp }
        val fromW = tabWidths.getOrElse(fromIndex) { 0.dp }
        val toW = tabWidths.getOrElse(toIndex) { 0.dp }
        lerp(fromX + fromW, toX + toW, frac.pow(0.7f))
    }
    // The clamp keeps a negative width from reaching Modifier.width. This can happen when the
    // faster right edge passes the left edge while moving toward an earlier tab.
    val indicatorWidth = (indicatorRight - indicatorLeft).coerceAtLeast(0.dp)

    // Example: a selected offset of 300dp at density 2 is 600px, so the row scrolls to 560px,
    // leaving the tab 40px from the viewport's start. The effect reruns only when selectedIndex
    // changes, so it uses the offsets recorded at that moment.
    LaunchedEffect(selectedIndex) {
        val selectedLeftPx = with(density) {
            tabOffsets.getOrElse(selectedIndex) { 0.dp }.toPx()
        }
        scrollState.animateScrollTo(max(0, selectedLeftPx.toInt() - 40))
    }

    Column(modifier = modifier) {
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                tabs.forEachIndexed { index, title ->
                    val interaction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .onGloballyPositioned { coordinates ->
                                val widthDp = with(density) { coordinates.size.width.toDp() }
                                // The position is taken relative to the Row inside
                                // horizontalScroll, so it is in content coordinates and does not
                                // change with scrolling.
                                val xDp = with(density) { coordinates.positionInParent().x.toDp() }
                                if (tabWidths.size > index) tabWidths[index] = widthDp
                                if (tabOffsets.size > index) tabOffsets[index] = xDp
                            }
                            .clickable(interactionSource = interaction, indication = null) {
                                onTabSelected(index)
                            }
                            .padding(horizontal = spacingM, vertical = spacingXs),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This invisible bold copy reserves the width of the bold style, so a tab
                        // keeps the same width when it switches between body and bodyStrong.
                        Text(
                            title,
                            color = Color.Transparent,
                            style = GarderelType.bodyStrong,
                        )
                        Text(
                            title,
                            color = if (index == selectedIndex) colors.primary else colors.text_secondary,
                            style = if (index == selectedIndex) GarderelType.bodyStrong else GarderelType.body,
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = indicatorLeft - with(density) { scrollState.value.toDp() }, y = 0.dp)
                    .width(indicatorWidth)
                    .height(2.dp)
                    .background(
                        colors.primary,
                        RoundedCornerShape(topStart = radiusFull, topEnd = radiusFull),
                    ),
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colors.border,
        )
    }
}

@Composable
fun PagedTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pageContent: @Composable (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(initialPage = selectedIndex, pageCount = { tabs.size })

    // settledPage changes only once a scroll has stopped, and distinctUntilChanged drops repeats.
    // Its first emission also reports the initial page.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { onSelected(it) }
    }

    // Skipping the scroll when the pager is already on the page avoids restarting an animation
    // after the pager has just reported that page through onSelected.
    LaunchedEffect(selectedIndex) {
        if (pagerState.currentPage != selectedIndex) pagerState.animateScrollToPage(selectedIndex)
    }

    Column(modifier = modifier) {
        ScrollableTabRow(
            tabs = tabs,
            selectedIndex = pagerState.currentPage,
            onTabSelected = { page -> if (enabled) scope.launch { pagerState.animateScrollToPage(page) } },
            indicatorProgress = pagerState.currentPage + pagerState.currentPageOffsetFraction,
        )
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            userScrollEnabled = enabled,
        ) { page ->
            pageContent(page)
        }
    }
}
