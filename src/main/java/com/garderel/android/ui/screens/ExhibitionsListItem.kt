/*
 * Renders the exhibition at a given index by passing it to ExhibitionCard, with badge labels
 * chosen from the captured labels and UI state. The list, labels, callback and state are all fixed
 * at construction, so new values need a new instance.
 */
package com.garderel.android.ui.screens

import androidx.compose.runtime.Composable
import com.garderel.shared.exhibitions.ExhibitionBadge
import com.garderel.shared.exhibitions.ExhibitionItem
import com.garderel.shared.exhibitions.ExhibitionsFilter
import com.garderel.shared.exhibitions.ExhibitionsLabels
import com.garderel.shared.exhibitions.ExhibitionsUiState

// Content of one row in the exhibitions list.
public class ExhibitionsListItem {
  private val items: List<ExhibitionItem>

  private val labels: ExhibitionsLabels

  private val onOpenDetail: Function1<String, Unit>

  private val state: ExhibitionsUiState

  public constructor(
    items: List<ExhibitionItem>,
    labels: ExhibitionsLabels,
    onOpenDetail: Function1<String, Unit>,
    state: ExhibitionsUiState,
  ) {
    this.items = items
    this.labels = labels
    this.onOpenDetail = onOpenDetail
    this.state = state
  }

  @Composable
  public operator fun invoke(index: Int) {
    // Throws IndexOutOfBoundsException for an index outside items, so callers must stay below
    // items.size.
    val item: ExhibitionItem = this.items.get(index)
    ExhibitionCard(
      item,
      // The "current" badge is only shown outside the current-exhibitions filter.
      if (this.state.filter != ExhibitionsFilter.Current) this.labels.badgeCurrent else null,
      when (item.badge) {
        // Rows without a badge get no second label; because this when is used as a value it must
        // cover every badge kind, so a new kind needs a branch here.
        null -> null
        ExhibitionBadge.Requested -> this.labels.badgeRequested
        ExhibitionBadge.AccessGranted -> this.labels.badgeAccess
      },
      onClick = {
        this.onOpenDetail.invoke(item.id)
      },
    )
  }
}
