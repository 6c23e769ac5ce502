/*
 * Renders a searchable, filterable archive list whose whole state comes from the view model's
 * viewState flow. Every user action (search text, chip toggles, pull-to-refresh, retry) is
 * forwarded straight to a model method, and the screen redraws from the next emitted state. The
 * body is picked in a fixed order: skeletons, then error, then the empty state, otherwise the
 * list. Row taps either open the file through openFile or pass the row's contact id to the
 * caller's onOpenContact.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.GarderelCardSkeleton
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelSearchField
import com.garderel.android.ui.components.accentForMaterial
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.materials.ArchiveMaterial
import com.garderel.shared.materials.MaterialPlace
import com.garderel.shared.materials.MaterialsArchiveViewModel

/**
 * Архив материалов — тонкая обёртка над [MaterialsArchiveViewModel]:
 * поиск, чипы площадок/выставок, строки «файл + подпись + замок», pull-to-refresh.
 */
@Composable
fun MaterialsArchiveScreen(
    onOpenContact: (String) -> Unit = {},
    model: MaterialsArchiveViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen shows the latest state
    // again once it resumes.
    val state by model.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    val context = LocalContext.current
    // This scope belongs to the composition and is handed to openFile for each row, so work
    // launched there is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        GarderelSearchField(
            value = state.search,
            onValueChange = model::setSearch,
            placeholder = labels.searchHint,
            modifier = Modifier.padding(horizontal = spacingM, vertical = spacingXs),
        )

        GarderelFlowRow(
            modifier = Modifier.padding(horizontal = spacingM, vertical = spacingXs),
            horizontalSpacing = spacingXs,
            verticalSpacing = spacingXs,
        ) {
            // Place chips follow the enum's declaration order. A place absent from placeCounts
            // counts as 0 and gets no chip; a count of 3 shows as "label · 3".
            MaterialPlace.entries.forEach { place ->
                val count = state.placeCounts[place] ?: 0
                if (count > 0) {
                    FilterChip(
                        text = "${model.placeLabel(place)} · $count",
                        active = state.place == place,
                        onClick = { model.togglePlace(place) },
                    )
                }
            }
            // Every exhibition facet gets a chip, with no count check. It is active when its id
            // equals the selected exhibitionId.
            state.exhibitions.forEach { facet ->
                FilterChip(
                    text = "${facet.name} · ${facet.total}",
                    active = state.exhibitionId == facet.id,
                    onClick = { model.toggleExhibition(facet.id) },
                )
            }
        }

        // The refresh indicator follows state.loading, while the skeleton branch below checks
        // state.isLoading.
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = model::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branches are tested top to bottom, so loading hides an error and an error hides the
            // empty state.
            when {
                state.isLoading -> Column(
                    modifier = Modifier.fillMaxSize().padding(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    // Four placeholder cards stand in for rows until loading ends.
                    repeat(4) { GarderelCardSkeleton() }
                }
                state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The branch condition has already ruled out null, which is why the non-null
                    // assertion holds here.
                    ErrorState(message = state.error!!, retryLabel = labels.retry, onRetry = model::retry)
                }
                state.showEmpty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // With no filters active, the generic hint appears under the title; with
                    // filters, the subtitle is omitted.
                    EmptyState(
                        title = state.emptyTitle,
                        subtitle = if (!state.hasFilters) labels.emptyHint else null,
                        icon = GarderelIcon.Catalog,
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingXs),
                ) {
                    // The key joins id and place, so one material listed under two places gets two
                    // distinct keys, for example "7-A" and "7-B". LazyColumn rejects duplicate
                    // keys, so an id–place pair must appear only once. The contact lambda does
                    // nothing when contactId is null.
                    items(state.items, key = { "${it.id}-${it.place}" }) { material ->
                        ArchiveRow(
                            material = material,
                            onOpen = { openFile(context, scope, material.url, material.kind, material.title) {} },
                            onOpenContact = { material.contactId?.let(onOpenContact) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped tappable label. Clipping comes before background and clickable, so the fill and
 * ripple follow the rounded shape, and padding comes after clickable, so the padded area also
 * takes taps.
 */
@Composable
private fun FilterChip(text: String, active: Boolean, onClick: () -> Unit) {
    val colors = LocalGarderelColors.current
    Text(
        text = text,
        color = if (active) colors.primary else colors.text_secondary,
        style = GarderelType.caption,
        modifier = Modifier
            .clip(RoundedCornerShape(radiusFull))
            .background(if (active) colors.blue_light else colors.gray200.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(horizontal = spacingS, vertical = 8.dp),
    )
}

@Composable
private fun ArchiveRow(material: ArchiveMaterial, onOpen: () -> Unit, onOpenContact: () -> Unit) {
    val colors = LocalGarderelColors.current
    // The tint and foreground colours come from the material kind and are shared by the file
    // circle.
    val accent = accentForMaterial(material.kind).pair()
    // The row accepts taps only when a url exists, which is what makes the onOpen call in the list
    // reachable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusM))
            .clickable(enabled = material.url != null, onClick = onOpen)
            .padding(vertical = spacingXs),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A lock icon replaces the kind icon exactly when the row is not clickable, so the icon
        // signals that the file cannot be opened.
        FileCircle(
            icon = if (material.url == null) GarderelIcon.Lock else materialIconFor(material.kind),
            tint = accent.tint,
            fg = accent.fg,
        )
        Column(Modifier.weight(1f)) {
            Text(material.title, color = colors.text_primary, style = GarderelType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null parts are dropped before joining. Origin "Hall", size null and day "Mon" give
            // "Hall · Mon"; if all three are null, an empty line is still drawn.
            val subtitle = listOfNotNull(material.originLabel, material.sizeLabel, material.dayLabel)
                .joinToString(" · ")
            Text(subtitle, color = colors.text_secondary, style = GarderelType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The private marker depends only on isPrivate, not on url. Its privateLabel becomes the
        // spoken description.
        if (material.isPrivate) {
            Icon(painterResource(GarderelIcon.Lock.resId()), contentDescription = material.privateLabel, modifier = Modifier.size(14.dp), tint = colors.text_secondary)
        }
        // The contact button is a 36dp circular touch target. As the inner clickable, it takes its
        // own taps instead of the row.
        material.contactId?.let {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(radiusFull)).clickable(onClick = onOpenContact),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription leaves the icon without a spoken label.
                Icon(painterResource(GarderelIcon.Exchange.resId()), contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.text_secondary)
            }
        }
    }
}
