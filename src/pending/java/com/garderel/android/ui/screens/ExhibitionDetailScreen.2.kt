package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelDetailScaffold
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.RadiusFull
import com.garderel.android.ui.theme.SpacingM
import com.garderel.android.ui.theme.SpacingS
import com.garderel.android.ui.theme.SpacingXxs
import com.garderel.shared.exhibitions.ExhibitionDetail
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ExhibitionDetailTab
import com.garderel.shared.exhibitions.ExhibitionDetailUiState
import com.garderel.shared.exhibitions.ExhibitionDetailViewModel

/**
 * Tab index 0 is always Info and 1 is Participants; tabLabels, selectedTab, onTabSelected and the
 * content pages all rely on this order.
 */
@Composable
private fun DetailContent(
    state: ExhibitionDetailUiState,
    detail: ExhibitionDetail,
    model: ExhibitionDetailViewModel,
    onBack: () -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenStand: (String) -> Unit,
) {
    val labels = state.labels

    // Both list states are remembered here, above the page content, so each pane keeps its scroll
    // position when the user switches tabs.
    val infoListState = rememberLazyListState()
    val participantsListState = rememberLazyListState()
    // Wrapping the tab in a State lets the remembered isScrollable lambda read the current tab at
    // call time without being rebuilt on every tab change.
    val currentTab = rememberUpdatedState(state.tab)
    val title = detail.name
    // The count appears only when there is at least one participant. For example, a total of 12
    // gives "Participants · 12".
    val tabLabels = listOf(
        labels.tabInfo,
        if (state.participantsTotal > 0) "${labels.tabParticipants} · ${state.participantsTotal}" else labels.tabParticipants,
    )
    val selectedTab = if (state.tab == ExhibitionDetailTab.Info) 0 else 1
    // Keyed on model, so the scaffold gets the same lambda across recompositions. Any index other
    // than 0 selects Participants, and the trailing Unit fixes the return type.
    val onTabSelected = remember(model) {
        { i: Int -> model.setTab(if (i == 0) ExhibitionDetailTab.Info else ExhibitionDetailTab.Participants); Unit }
    }
    // Reports whether the list of the active pane (Info or Participants) can still scroll forward.
    val isScrollable = remember(currentTab, infoListState, participantsListState) {
        { (if (currentTab.value == ExhibitionDetailTab.Info) infoListState else participantsListState).canScrollForward }
    }

    GarderelDetailScaffold(
        onBack = onBack,
        compactTitle = title,
        tabs = tabLabels,
        selectedIndex = selectedTab,
        onSelected = onTabSelected,
        canScrollForward = isScrollable,
        poster = { HeroPoster(detail, labels) },
        header = {
            val headerAction = remember(model) { model::toggleFavorite }
            HeaderBlock(state, detail, labels, headerAction, onOpenStand)
        },
        page = { page ->
            if (page == 0) {
                InfoPane(detail, labels, infoListState)
            } else {
                // Participants has its own lazy list state, so it scrolls independently of the Info pane.
                ParticipantsPane(state, model, onOpenCompany, participantsListState)
            }
        },
    )
}

/**
 * The BoxScope receiver allows align(). Children stack in declaration order: the image, then the
 * gradient, then the badge on top.
 */
@Composable
private fun BoxScope.HeroPoster(detail: ExhibitionDetail, labels: ExhibitionDetailLabels) {
    val colors = LocalGarderelColors.current
    val poster = detail.posterUrl
    GarderelRemoteImage(url = poster, modifier = Modifier.fillMaxSize())
    // Top and bottom darkening gradient over the poster.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0f to Color.Black.copy(alpha = 0.28f),
                0.35f to Color.Transparent,
                0.7f to Color.Transparent,
                1f to Color.Black.copy(alpha = 0.22f),
            )
        )
    )
    // Badge for current exhibitions only, bottom-left.
    if (detail.isCurrent) {
        // The first padding is an outer margin. Clip and background then form the pill, and the
        // last padding insets the content inside it.
        val bottomLeftModifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = SpacingM, bottom = SpacingM + SpacingS)
            .clip(RoundedCornerShape(RadiusFull))
            .background(colors.secondary)
            .padding(SpacingS, SpacingXxs)
        Row(modifier = bottomLeftModifier, horizontalArrangement = Arrangement.spacedBy(SpacingXxs), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(Color.White))
            Text(labels.badgeCurrent, color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}
