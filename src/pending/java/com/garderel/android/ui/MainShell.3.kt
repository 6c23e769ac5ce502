package com.garderel.android.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garderel.android.ui.screens.ChatScreen
import com.garderel.android.ui.screens.CompanyCardScreen
import com.garderel.android.ui.screens.SearchScreen
import com.garderel.android.ui.screens.StandScreen
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.shell.ShellLabels

// Overlay panels of the main shell (stand, search, company card and chat) and their navigation callbacks.

@Composable
private fun StandOverlay(
    state: MutableState<Overlay>,
    overlay: Overlay.Stand,
    openOverlay: (Overlay) -> Unit,
) {
    // Keyed on the overlay so a new stand instance rebuilds back-navigation to its own origin.
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    val onOpenExhibition = remember(openOverlay) { { id: String -> openOverlay(Overlay.ExhibitionDetail(id)) } }
    StandScreen(
        participationId = overlay.participationId,
        initialTab = overlay.tab,
        onBack = onBack,
        onOpenExhibition = onOpenExhibition,
    )
}

@Composable
private fun SearchOverlay(
    state: MutableState<Overlay>,
    overlay: Overlay.Search,
    openOverlay: (Overlay) -> Unit,
) {
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    // The card's origin is this search overlay itself, so leaving the card returns to search with
    // the same mode.
    val onCompanySelect = remember(openOverlay, overlay) {
        { id: String -> openOverlay(Overlay.CompanyCard(companyId = id, from = overlay)) }
    }
    val onOpenExhibition = remember(openOverlay) { { id: String -> openOverlay(Overlay.ExhibitionDetail(id)) } }
    SearchScreen(
        initialMode = overlay.mode,
        onBack = onBack,
        onCompanySelect = onCompanySelect,
        onOpenExhibition = onOpenExhibition,
    )
}

@Composable
private fun CompanyCardOverlay(
    state: MutableState<Overlay>,
    overlay: Overlay.CompanyCard,
    openOverlay: (Overlay) -> Unit,
    teamOrigin: MutableState<Overlay>,
) {
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    // The chat records this card as its origin, so back from the chat lands on the same company
    // and tab.
    val onOpenChat = remember(state, overlay) {
        { chat: OpenedChat ->
            pushOverlay(
                state,
                Overlay.Chat(
                    threadId = chat.threadId,
                    title = chat.title,
                    subtitle = null,
                    logoUrl = chat.logoUrl,
                    isSupport = false,
                    from = overlay,
                ),
            )
        }
    }
    val onOpenExhibition = remember(openOverlay) { { id: String -> openOverlay(Overlay.ExhibitionDetail(id)) } }
    // Organization is pushed without an origin, so only the state is a key.
    val onOpenOrganization = remember(state) { { pushOverlay(state, Overlay.Organization) } }
    val onOpenTeam = remember(teamOrigin, overlay, state) {
        {
            // Remember the card so the team screen can return to it.
            setOverlay(teamOrigin, overlay)
            // The origin is stored before Team is pushed, so it is already set when the team
            // screen first reads it.
            pushOverlay(state, Overlay.Team)
        }
    }
    CompanyCardScreen(
        companyId = overlay.companyId,
        initialTab = overlay.tab,
        onBack = onBack,
        onOpenChat = onOpenChat,
        onOpenExhibition = onOpenExhibition,
        onOpenOrganization = onOpenOrganization,
        onOpenTeam = onOpenTeam,
    )
}

@Composable
private fun ChatOverlay(
    state: MutableState<Overlay>,
    overlay: Overlay.Chat,
) {
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    ChatScreen(
        threadId = overlay.threadId,
        title = overlay.title,
        subtitle = overlay.subtitle,
        logoUrl = overlay.logoUrl,
        isSupport = overlay.isSupport,
        onBack = onBack,
    )
}

private fun handleScanAction(
    context: Context,
    labels: ShellLabels,
    state: State<ShellUiState>,
    overlay: MutableState<Overlay>,
) {
    // Offline, the scan action only shows a short toast and leaves the current overlay unchanged.
    if (shellState(state).isOffline) {
        Toast.makeText(context, labels.offlineSection, Toast.LENGTH_SHORT).show()
        return
    }
    // The scan preference is read when the action fires, not captured earlier.
    pushOverlay(overlay, Overlay.Qr(preferScan = shellState(state).preferScan))
}
