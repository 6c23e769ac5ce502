/*
 * Renders the participant at a given index with ParticipantCard and routes its two taps. One
 * passes the participant's orgId to onOpenCompany; the other hands the whole participant to the
 * view model's openChat.
 */
package com.garderel.android.ui.screens

import androidx.compose.runtime.Composable
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ExhibitionDetailUiState
import com.garderel.shared.exhibitions.ExhibitionDetailViewModel
import com.garderel.shared.exhibitions.ParticipantItem

// Content of one row in the participants list.
public class ParticipantsPaneItem {
  private val items: List<ParticipantItem>

  private val labels: ExhibitionDetailLabels

  private val state: ExhibitionDetailUiState

  private val onOpenCompany: Function1<String, Unit>

  private val vm: ExhibitionDetailViewModel

  public constructor(
    items: List<ParticipantItem>,
    labels: ExhibitionDetailLabels,
    state: ExhibitionDetailUiState,
    onOpenCompany: Function1<String, Unit>,
    vm: ExhibitionDetailViewModel,
  ) {
    this.items = items
    this.labels = labels
    this.state = state
    this.onOpenCompany = onOpenCompany
    this.vm = vm
  }

  @Composable
  public operator fun invoke(index: Int) {
    val participant: ParticipantItem = this.items.get(index)
    // The flag is true only for participants whose orgId equals state.openingChatOrgId, so only
    // that organisation's rows show the chat as opening.
    ParticipantCard(
      participant,
      this.labels,
      (this.state.openingChatOrgId == participant.orgId),
      {
        this.onOpenCompany.invoke(participant.orgId)
      },
      {
        this.vm.openChat(participant)
      },
    )
  }
}
