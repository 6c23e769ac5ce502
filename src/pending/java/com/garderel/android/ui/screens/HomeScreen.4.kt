package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.home.CompanyVisitka
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState

// Pager page for a stand and the lazy feed item for a company visitka with its setup card.

@Composable
private fun StandPage(
    state: HomeUiState,
    labels: HomeLabels,
    onStandAction: (Id<ExpoStand>, Boolean) -> Unit,
    pagerScope: PagerScope,
    page: Int,
) {
    // Indexes stands directly, so the page must be below stands.size or this throws.
    val stand = state.stands[page]
    // Both actions send the same participationId, and the Boolean tells them apart: false to
    // participate, true to leave.
    StandRailCard(
        stand = stand,
        labels = labels,
        onParticipate = { onStandAction(stand.participationId, false) },
        onLeave = { onStandAction(stand.participationId, true) },
    )
}

@Composable
private fun VisitkaItem(
    state: HomeUiState,
    visitka: CompanyVisitka,
    labels: HomeLabels,
    onVisitkaOpen: (Id<RemoteCompanyVisitka>) -> Unit,
    onVisitkaAction: (Id<RemoteCompanyVisitka>) -> Unit,
    onSetupFirst: () -> Unit,
    onSetupSecond: () -> Unit,
    itemScope: LazyItemScope,
) {
    // Negative spacing lets the visitka card overlap the setup card slightly.
    Column(
        modifier = Modifier.padding(horizontal = spacingM),
        verticalArrangement = Arrangement.spacedBy(-spacingXs),
    ) {
        // With no setup state, the visitka card is shown alone.
        state.setup?.let { setup ->
            CompanySetupCard(
                card = setup,
                onFirst = onSetupFirst,
                onSecond = onSetupSecond,
            )
        }
        // Drawn after the setup card so that, with the negative spacing, the visitka card sits on
        // top where the two overlap.
        VisitkaCard(
            visitka = visitka,
            labels = labels,
            onOpen = { onVisitkaOpen(visitka.id) },
            onAction = { onVisitkaAction(visitka.id) },
        )
    }
}
