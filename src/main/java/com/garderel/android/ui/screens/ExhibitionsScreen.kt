/*
 * Renders the exhibitions list screen and the composables other screens reuse to show an
 * exhibition. ExhibitionsScreen collects the view model's state and picks one body from it:
 * skeletons, an error, an empty state or a paged LazyColumn. The tab row, the filter sheet, pull
 * to refresh and the end-of-list trigger all call back into that same view model. FilterSheet
 * keeps its choices in local state seeded from the current state and hands them to vm.applyFilters
 * only on Apply. ExhibitionCard and ExhibitionCardCompact draw one exhibition at two sizes and
 * share CardBadge for their status pills.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelBottomPanel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCardSkeleton
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelIconButton
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelSearchEntry
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.components.PanelDetent
import com.garderel.android.ui.components.PanelTitle
import com.garderel.android.ui.components.ScrollableTabRow
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionItem
import com.garderel.shared.exhibitions.ExhibitionsFilter
import com.garderel.shared.exhibitions.ExhibitionsUiState
import com.garderel.shared.exhibitions.ExhibitionsViewModel
import java.time.LocalDate

/** The Exhibitions tab: All/Current/Upcoming/Mine, the filter sheet, search, paging and pull to refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExhibitionsScreen(
    onExhibitionTap: (String) -> Unit,
    onSearch: () -> Unit,
    vm: ExhibitionsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list does not recompose in the background; each emission replaces the whole state read
    // below.
    val state by vm.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    val colors = LocalGarderelColors.current
    // Keyed on vm so the same refresh handler is reused across recompositions; it is passed both
    // to PullToRefreshBox and to the error retry.
    val onRefresh = remember(vm) { RefreshAction(vm) }
    // Plain remember, not saved state, so an open sheet closes if the screen is recreated.
    var showFilters by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Asks for the next page when the last visible row is within 3 of the end.
    val nearEnd by remember {
        derivedStateOf {
            // An empty list has no visible rows, so last falls back to 0 and 0 >= 0 - 3 holds;
            // with 20 rows the trigger turns true once row 17 is the last one visible.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keying on items.size re-runs the check after a page arrives: if the new rows still leave the
    // list near its end, as a short page can, the next page is asked for at once without a scroll.
    // loadingMore in the key and in the guard keeps a second request from starting while one is in
    // flight.
    LaunchedEffect(nearEnd, state.hasMore, state.loadingMore, state.items.size) {
        if (nearEnd && state.hasMore && !state.loadingMore) vm.loadMore()
    }
    Scaffold(
        topBar = {
            GarderelTopBar(title = labels.title, actions = {
                Box {
                    // Tapping only flips local state; the sheet itself is composed at the end of
                    // this function, outside the Scaffold.
                    GarderelIconButton(GarderelIcon.Filter, { showFilters = true }, contentDescription = labels.filtersTitle)
                    // The count bubble sits over the top-end corner of the filter icon inside the
                    // same Box and is left out entirely at zero.
                    if (state.activeFilterCount > 0) {
                        Text(
                            state.activeFilterCount.toString(),
                            modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(radiusFull))
                                .background(colors.primary).padding(horizontal = 5.dp),
                            color = Color.White,
                            style = GarderelType.captionStrong,
                        )
                    }
                }
            })
        },
        containerColor = colors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            GarderelSearchEntry(labels.searchHint, onSearch, Modifier.fillMaxWidth().padding(horizontal = spacingM))
            // selectedIndex and onTabSelected both map through ExhibitionsFilter's declaration
            // order, so the four labels must stay listed in that order or a tab would select a
            // different filter than the one it names.
            ScrollableTabRow(
                tabs = listOf(labels.filterAll, labels.filterCurrent, labels.filterUpcoming, labels.filterMine),
                selectedIndex = state.filter.ordinal,
                onTabSelected = { vm.setFilter(ExhibitionsFilter.entries[it]) },
                modifier = Modifier.padding(vertical = spacingXs),
            )
            // The pull gesture needs scrollable content underneath, which is why the error and
            // empty branches add verticalScroll.
            PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                // Loading hides an error and an error hides the empty state; both scroll so a pull still refreshes.
                when {
                    state.isLoading -> Column(Modifier.padding(spacingM), verticalArrangement = Arrangement.spacedBy(spacingM)) {
                        // Three placeholder cards stand in for the first page; this branch wins
                        // over both error and empty.
                        repeat(3) { GarderelCardSkeleton() }
                    }
                    state.error != null -> ErrorState(
                        message = state.error!!,
                        retryLabel = labels.retry,
                        onRetry = onRefresh,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    )
                    state.showEmpty -> EmptyState(
                        title = labels.empty,
                        icon = GarderelIcon.Exhibitions,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(spacingM, spacingXs, spacingM, spacingM),
                        verticalArrangement = Arrangement.spacedBy(spacingM),
                    ) {
                        val items = state.items
                        // Keys are the exhibition ids, so rows keep their identity and the scroll
                        // position holds when pages are appended or the list is refreshed.
                        items(items.size, key = { items[it].id }) { ExhibitionsListItem(items, labels, onExhibitionTap, state)(it) }
                        // The footer has a fixed key and is appended only while the next page
                        // loads, which also makes totalItemsCount one larger for the nearEnd
                        // check.
                        if (state.loadingMore) item(key = "more") { loadingMoreItem() }
                    }
                }
            }
        }
    }
    if (showFilters) {
        // FilterSheet is composed afresh each time it opens, so its remembered choices start from
        // the current state rather than from an earlier, unapplied edit. Each callback closes the
        // sheet before any view model call.
        FilterSheet(
            state = state,
            onApply = { cities, categoryIds, from, to ->
                showFilters = false
                vm.applyFilters(cities, categoryIds, from, to)
            },
            onReset = {
                showFilters = false
                vm.clearFilters()
            },
            onDismiss = { showFilters = false },
        )
    }
}

/** The date presets with their ranges from [today]: this month, next month, the next three months. */
private fun datePresetOptions(today: LocalDate): List<DatePresetOption> {
    // ThisMonth and NextMonth run from the first to the last day of their month, using
    // lengthOfMonth so February and 30-day months end on the right day. ThreeMonths runs from
    // today to the same day three months on, which plusMonths clamps to that month's last day when
    // it is shorter. The bounds are ISO strings, so they compare directly with the range kept by
    // FilterSheet.
    val next = today.plusMonths(1)
    return listOf(
        DatePresetOption(DatePreset.ThisMonth, today.withDayOfMonth(1).toString() to today.withDayOfMonth(today.lengthOfMonth()).toString()),
        DatePresetOption(DatePreset.NextMonth, next.withDayOfMonth(1).toString() to next.withDayOfMonth(next.lengthOfMonth()).toString()),
        DatePresetOption(DatePreset.ThreeMonths, today.toString() to today.plusMonths(3).toString()),
    )
}

/** The filter sheet: cities, categories and a date preset; the choice applies only on Apply. */
@Composable
private fun FilterSheet(
    state: ExhibitionsUiState,
    onApply: (List<String>, List<String>, String?, String?) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    val labels = state.labels
    // Computed once per sheet opening, so a sheet left open past midnight keeps the previous day's
    // ranges.
    val presets = remember { datePresetOptions(LocalDate.now()) }
    var cities by remember { mutableStateOf(state.selectedCities) }
    var categoryIds by remember { mutableStateOf(state.selectedCategoryIds) }
    // null means no date filter. Otherwise the saved bounds are kept as a pair, with a missing
    // side turned into an empty string, so a saved range selects a preset chip only when both
    // strings match that preset exactly.
    var range by remember { mutableStateOf(if (state.dateFrom == null && state.dateTo == null) null else state.dateFrom.orEmpty() to state.dateTo.orEmpty()) }
    GarderelBottomPanel(onDismiss = onDismiss, availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded)) {
        Column(
            // The panel scrolls its content; a weighted scroll of its own there measures to no height.
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacingS),
        ) {
            PanelTitle(labels.filtersTitle)
            FilterGroup(labels.filterCity) {
                // The Any chip is on when nothing is picked, and tapping it clears the picks, so
                // no list ever holds an Any entry.
                FilterChip(labels.filterAny, cities.isEmpty()) { cities = emptyList() }
                // Tapping a city toggles it. A city is added only when absent, so the list never
                // holds duplicates, and its order follows the taps.
                state.cityOptions.forEach { city ->
                    FilterChip(city, city in cities) { cities = if (city in cities) cities - city else cities + city }
                }
            }
            FilterGroup(labels.filterCategory) {
                FilterChip(labels.filterAny, categoryIds.isEmpty()) { categoryIds = emptyList() }
                state.categoryOptions.forEach { option ->
                    val on = option.id in categoryIds
                    // Selection is stored by category id while the chip shows the name, so two
                    // categories with the same name still toggle separately.
                    FilterChip(option.name, on) { categoryIds = if (on) categoryIds - option.id else categoryIds + option.id }
                }
            }
            FilterGroup(labels.filterDates) {
                FilterChip(labels.filterAny, range == null) { range = null }
                presets.forEach { option ->
                    val text = when (option.preset) {
                        DatePreset.ThisMonth -> labels.datesThisMonth
                        DatePreset.NextMonth -> labels.datesNextMonth
                        DatePreset.ThreeMonths -> labels.datesThreeMonths
                    }
                    // A preset chip is on only when the whole pair matches; picking one replaces
                    // any previous range instead of combining with it.
                    FilterChip(text, range == option.range) { range = option.range }
                }
            }
        }
        // The buttons sit below the chip Column but inside the panel, each taking half the width
        // through weight(1f).
        Row(Modifier.fillMaxWidth().padding(spacingM), horizontalArrangement = Arrangement.spacedBy(spacingS)) {
            // Reset leaves the local picks alone: it closes the sheet and has the view model clear
            // its filters.
            GarderelOutlinedButton(labels.filterReset, onReset, Modifier.weight(1f), size = GarderelButtonSize.Medium, fullWidth = true)
            // ifEmpty turns an empty side back into null, undoing the orEmpty used when the range
            // was seeded, so a one-sided saved range is sent back one-sided.
            GarderelPrimaryButton(
                labels.filterApply,
                { onApply(cities, categoryIds, range?.first?.ifEmpty { null }, range?.second?.ifEmpty { null }) },
                Modifier.weight(1f),
                size = GarderelButtonSize.Medium,
                fullWidth = true,
            )
        }
    }
}

/**
 * Draws a caption above a wrapping row of chips, with the same spacing horizontally and
 * vertically.
 */
@Composable
private fun FilterGroup(title: String, chips: @Composable () -> Unit) {
    Text(title, style = GarderelType.label, color = LocalGarderelColors.current.text_secondary, modifier = Modifier.padding(top = spacingXs))
    GarderelFlowRow(horizontalSpacing = spacingXs, verticalSpacing = spacingXs, content = chips)
}

/**
 * A pill-shaped toggle, filled primary with white text when selected and light blue with primary
 * text otherwise. clickable comes before padding in the chain, so the whole padded pill takes the
 * tap.
 */
@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalGarderelColors.current
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(radiusFull))
            .background(if (selected) colors.primary else colors.blue_light)
            .clickable(onClick = onClick)
            .padding(horizontal = spacingS, vertical = spacingXs),
        color = if (selected) Color.White else colors.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** The footer row of a list while its next page loads. */
@Composable
internal fun loadingMoreItem() {
    // Centered in a full-width row so it lines up under the list cards.
    Box(Modifier.fillMaxWidth().padding(spacingS), contentAlignment = Alignment.Center) {
        com.garderel.android.ui.components.GarderelLoader(size = 20)
    }
}

/**
 * An exhibition of a list: poster, name, rubrics, city and dates. [currentLabel] is shown on a current
 * exhibition and [badgeLabel] (access granted or requested) beside it; null hides either.
 */
@Composable
fun ExhibitionCard(
    item: ExhibitionItem,
    currentLabel: String?,
    badgeLabel: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // clip comes before background and clickable, so both the surface color and the touch ripple
    // follow the rounded corners.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(radiusL)).background(colors.surface).clickable(onClick = onClick),
    ) {
        // A fixed 140 dp poster area, with the badges overlaid on its bottom-left corner.
        Box(Modifier.fillMaxWidth().height(140.dp)) {
            GarderelRemoteImage(item.posterUrl, Modifier.fillMaxSize())
            Row(Modifier.align(Alignment.BottomStart).padding(spacingS), horizontalArrangement = Arrangement.spacedBy(spacingXs)) {
                // The current badge needs both the flag on the item and a label from the caller,
                // so passing null hides it even on a current exhibition.
                if (item.isCurrent && currentLabel != null) CardBadge(currentLabel, colors.secondary)
                if (badgeLabel != null) CardBadge(badgeLabel, colors.primary)
            }
        }
        Column(Modifier.padding(spacingM), verticalArrangement = Arrangement.spacedBy(spacingXxs)) {
            Text(item.name, style = GarderelType.titleSmall, color = colors.text_primary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The rubric line is dropped when rubrics is null.
            item.rubrics?.let { Text(it, style = GarderelType.caption, color = colors.primary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // City and date range are joined with a middle dot, skipping a null city and a blank
            // date range; with both absent the line is empty.
            Text(
                listOfNotNull(item.city, item.dateRange.ifBlank { null }).joinToString(" · "),
                style = GarderelType.bodySmall,
                color = colors.text_secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A narrow exhibition card for horizontal rows; [statusLabel] marks a current exhibition. */
@Composable
fun ExhibitionCardCompact(
    item: ExhibitionItem,
    statusLabel: String?,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    // A fixed 200 dp width keeps cards in a horizontal row the same size, with a shorter 104 dp
    // poster than the full card.
    Column(modifier.width(200.dp).clip(RoundedCornerShape(radiusL)).background(colors.surface).clickable(onClick = onOpen)) {
        Box(Modifier.fillMaxWidth().height(104.dp)) {
            GarderelRemoteImage(item.posterUrl, Modifier.fillMaxSize())
            // This card has only the current badge; there is no second badge as in ExhibitionCard.
            if (item.isCurrent && statusLabel != null) {
                Box(Modifier.align(Alignment.BottomStart).padding(spacingXs)) { CardBadge(statusLabel, colors.secondary) }
            }
        }
        Column(Modifier.padding(spacingS), verticalArrangement = Arrangement.spacedBy(spacingXxs)) {
            Text(item.name, style = GarderelType.bodyStrong, color = colors.text_primary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The same city and date line as ExhibitionCard, in a smaller style.
            Text(
                listOfNotNull(item.city, item.dateRange.ifBlank { null }).joinToString(" · "),
                style = GarderelType.caption,
                color = colors.text_secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The shared pill for card badges: the caller picks the background, and the text is always white.
 */
@Composable
private fun CardBadge(text: String, background: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(radiusFull)).background(background).padding(horizontal = spacingS, vertical = spacingXxs),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}
