package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderel.android.ui.components.GarderelRowSkeleton
import com.garderel.android.ui.components.GarderelSearchField
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.core.isLoading
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionDetailUiState
import com.garderel.shared.exhibitions.ExhibitionDetailViewModel

@Composable
private fun ParticipantsPane(
    state: ExhibitionDetailUiState, model: ExhibitionDetailViewModel,
    onOpenCompany: (String) -> Unit, listState: LazyListState,
) {
    val colors = LocalGarderelColors.current
    val labels = state.labels
    // true quando o último item visível está a 4 posições (ou menos) do fim da lista;
    // lastOrNull() é null em listas vazias, então usa 0.
    val shouldLoadMore by remember {
        // derivedStateOf turns every scroll frame into a single boolean, so the effect below only
        // restarts when the list crosses the threshold.
        androidx.compose.runtime.derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            // Example: with 20 items, the last visible index 16 gives 16 >= 16, which triggers
            // loading.
            last >= total - 4
        }
    }
    // The flags are keys so that the effect re-checks when a page finishes. If the list is still
    // near the end, the next page loads without further scrolling. The loading flag blocks a
    // second request while one is in flight.
    LaunchedEffect(shouldLoadMore, state.participantsHasMore, state.participantsLoadingMore) {
        if (shouldLoadMore && state.participantsHasMore && !state.participantsLoadingMore) {
            model.participantsLoadMore()
        }
    }
    Column(Modifier.fillMaxSize()) {
        GarderelSearchField(
            value = state.participantsQuery,
            onValueChange = model::onParticipantsQueryChange,
            placeholder = labels.participantsSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = spacingM, vertical = spacingXs),
        )
        when {
            // Loading is checked before empty, so an unloaded list never shows the empty state.
            state.participants.isLoading -> {
                Column(Modifier.fillMaxSize()) { repeat(6) { GarderelRowSkeleton() } }
            }
            state.participantsEmpty -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
            ) {
                EmptyState(title = labels.participantsEmpty, icon = GarderelIcon.Users)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(spacingM, spacingXs, spacingM, spacingM),
                verticalArrangement = Arrangement.spacedBy(spacingS),
            ) {
                // Keys must be unique: a repeated orgId, or one equal to "more", makes LazyColumn
                // throw.
                items(state.participantItems, key = { it.orgId }) { item ->
                    AttendingCompanyRow(item = item, labels = labels) { onOpenCompany(item.orgId) }
                }
                // Indicador no fim da lista enquanto a próxima página é carregada.
                if (state.participantsLoadingMore) {
                    item(key = "more") { loadingMoreItem() }
                }
            }
        }
    }
}
