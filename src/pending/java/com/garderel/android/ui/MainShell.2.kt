package com.garderel.android.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garderel.android.ui.screens.ContactScreen
import com.garderel.android.ui.screens.ExhibitionDetailScreen
import com.garderel.android.ui.screens.QrScreen
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.shell.MainShellViewModel
import com.garderel.shared.shell.MainTab
import com.garderel.shared.shell.ShellLabels
import com.garderel.shared.shell.ShellUiState
import com.garderel.shared.stand.StandTab

// Tells the model whenever the app comes back to the foreground.
private fun DisposableEffectScope.observeForeground(
    lifecycle: Lifecycle,
    model: MainShellViewModel,
): DisposableEffectResult {
    // addObserver replays events up to the current state, so an already resumed lifecycle also
    // triggers foreground() once at registration.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.foreground() }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops the lifecycle from calling the model after this
    // effect leaves composition.
    return onDispose { lifecycle.removeObserver(observer) }
}

// Everything except profile, theme and language is blocked while offline.
private fun handleOverlayRequested(
    context: Context,
    labels: ShellLabels,
    uiState: State<ShellUiState>,
    overlay: MutableState<Overlay>,
    next: Overlay,
) {
    // None counts as not needing content, so closing an overlay still works offline.
    val requiresReadContent = next !is Overlay.Profile && next !is Overlay.Theme && next !is Overlay.Language && next !is Overlay.None
    if (uiState.value.isOffline && requiresReadContent) {
        Toast.makeText(context, labels.offlineSection, Toast.LENGTH_SHORT).show()
    } else {
        overlay.value = next
    }
}

private fun handleDeeplink(
    labels: ShellLabels,
    openOverlay: (Overlay) -> Unit,
    overlay: MutableState<Overlay>,
    selectedTab: MutableState<MainTab>,
    deeplink: String,
) {
    val path = if (deeplink.startsWith("https://")) Uri.parse(deeplink).path.orEmpty() else deeplink.removePrefix("garderel://")
    // Dropping blank pieces absorbs leading, trailing or doubled slashes, so "/chats/7/" still
    // yields ["chats", "7"].
    val segments = path.split('/').filter(String::isNotBlank)
    val primary = segments.getOrNull(0).orEmpty()
    val nestedId = segments.getOrNull(1)
    // An unknown first segment, or a "stands" or "q" link with no id, leaves the tab and overlay
    // unchanged.
    when (primary) {
        "exhibitions" -> {
            // Only this branch goes through openOverlay and its offline check. The other branches
            // assign the overlay directly.
            if (nestedId != null) openOverlay(Overlay.ExhibitionDetail(nestedId)) else { selectedTab.value = MainTab.Exhibitions; overlay.value = Overlay.None }
        }
        "stands" -> if (nestedId != null) overlay.value = Overlay.Stand(nestedId, StandTab.ABOUT, Overlay.None)
        "chats" -> {
            if (nestedId != null) overlay.value = Overlay.Chat(nestedId, labels.tabChats, null, null, false) else { selectedTab.value = MainTab.Chats; overlay.value = Overlay.None }
        }
        "contacts" -> {
            if (nestedId != null) overlay.value = Overlay.Contact(nestedId) else { selectedTab.value = MainTab.Contacts; overlay.value = Overlay.None }
        }
        "access" -> overlay.value = Overlay.Access
        "notifications" -> overlay.value = Overlay.Notifications
        "q" -> if (nestedId != null) overlay.value = Overlay.Qr(preferScan = true, initialLink = deeplink)
    }
}

/**
 * Screens opened from the QR overlay use None as their origin, so closing them returns to the root
 * instead of the scanner.
 */
@Composable
private fun QrOverlay(
    overlay: Overlay.Qr,
    overlayState: MutableState<Overlay>,
    openOverlay: (Overlay) -> Unit,
) = QrScreen(
    preferScan = overlay.preferScan,
    initialLink = overlay.initialLink,
    onClose = remember(overlayState) { { overlayState.value = Overlay.None } },
    onOpenContact = remember(overlayState) { { contactId: String -> overlayState.value = Overlay.Contact(contactId, Overlay.None) } },
    onOpenCompany = remember(openOverlay) { { companyId: String -> openOverlay(Overlay.CompanyCard(companyId, from = Overlay.None)) } },
)

@Composable
private fun ContactOverlay(
    overlay: Overlay.Contact,
    overlayState: MutableState<Overlay>,
    openOverlay: (Overlay) -> Unit,
) {
    val next = overlay
    // Closing returns to next.from, and children record this contact as their origin, so back
    // navigation unwinds one level at a time.
    ContactScreen(
    contactId = next.contactId,
        onClose = remember(overlayState, next) { { overlayState.value = next.from } },
        onOpenCompany = remember(openOverlay, next) { { companyId: String -> openOverlay(Overlay.CompanyCard(companyId, from = next)) } },
        onOpenChat = remember(overlayState, next) {
            { chat: OpenedChat -> overlayState.value = Overlay.Chat(chat.threadId, chat.title, null, chat.logoUrl, false, next) }
        },
    )
}

@Composable
private fun ExhibitionDetailOverlay(
    overlay: Overlay.ExhibitionDetail,
    overlayState: MutableState<Overlay>,
) {
    val next = overlay
    // Closing always clears to None, but children keep this detail as their origin.
    ExhibitionDetailScreen(
        exhibitionId = next.exhibitionId,
        onClose = remember(overlayState) { { overlayState.value = Overlay.None } },
        onOpenChat = remember(overlayState, next) {
            { chat: OpenedChat -> overlayState.value = Overlay.Chat(chat.threadId, chat.title, null, chat.logoUrl, false, next) }
        },
        onOpenCompany = remember(overlayState, next) { { companyId: String -> overlayState.value = Overlay.CompanyCard(companyId, from = next) } },
        onOpenStand = remember(overlayState, next) { { participationId: String -> overlayState.value = Overlay.Stand(participationId, StandTab.ABOUT, next) } },
    )
}
