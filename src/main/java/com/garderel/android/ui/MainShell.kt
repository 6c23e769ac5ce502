/*
 * Hosts the main navigation: a tabbed shell with a floating tab bar, plus one full-screen overlay
 * slot that, when set, replaces the tab content entirely. Navigation is plain state, not a nav
 * graph: `tab` and `overlay` are saveable values, and each screen gets callbacks that write a new
 * Overlay, most of which carry a `from` overlay that back returns to. Requests come from screen
 * callbacks, the model's openContact flow, pending AppDeeplinks and the tab bar's scan action, and
 * some of them pass an offline gate that shows a toast instead of opening. System back is mapped
 * onto the same `from` chain so it matches each screen's own back action.
 */
package com.garderel.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.screens.AccessScreen
import com.garderel.android.ui.screens.AddMemberScreen
import com.garderel.android.ui.screens.ChatsScreen
import com.garderel.android.ui.screens.ContactsTabHost
import com.garderel.android.ui.screens.ExhibitionsScreen
import com.garderel.android.ui.screens.HomeScreen
import com.garderel.android.ui.screens.LanguageScreen
import com.garderel.android.ui.screens.NotificationsScreen
import com.garderel.android.ui.screens.OrganizationScreen
import com.garderel.android.ui.screens.PersonalInfoScreen
import com.garderel.android.ui.screens.ProfileScreen
import com.garderel.android.ui.screens.SecurityMenuScreen
import com.garderel.android.ui.screens.SecurityScreen
import com.garderel.android.ui.screens.TeamScreen
import com.garderel.android.ui.screens.ThemeScreen
import com.garderel.shared.company.CompanyCardTab
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.search.SearchMode
import com.garderel.shared.shell.MainShellViewModel
import com.garderel.shared.shell.MainTab
import com.garderel.shared.stand.StandTab
import com.garderel.shared.team.TeamViewModel
import android.content.Context
import android.net.Uri
import android.widget.Toast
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
import com.garderel.shared.shell.ShellLabels
import com.garderel.shared.shell.ShellUiState
import com.garderel.android.ui.screens.ChatScreen
import com.garderel.android.ui.screens.CompanyCardScreen
import com.garderel.android.ui.screens.SearchScreen
import com.garderel.android.ui.screens.StandScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.resId

/**
 * Every read and write of the overlay goes through the local `overlay` state; helpers further down
 * receive getter and setter lambdas rather than the state itself.
 */
@Composable
fun MainShell(vm: MainShellViewModel = viewModel()) {
    // Collected with the lifecycle, so flow updates are only gathered while the owner is at least
    // STARTED.
    val shellState by vm.viewState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both lifecycle and model, so a new owner or model disposes the old observer before
    // registering a new one, and the model is never notified twice per resume.
    DisposableEffect(lifecycle, vm) { observeForeground(lifecycle, vm) }
    // Read on every recomposition; toasts and the deeplink chat title use the labels current at
    // that time.
    val labels = shellState.labels
    // Saveable, so the selected tab survives configuration changes and process recreation.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    // Overlay.None means the tab shell is shown; any other value replaces it.
    var overlay by rememberSaveable { mutableStateOf<Overlay>(Overlay.None) }
    // Where the nested Team screen returns to.
    var teamReturn by rememberSaveable { mutableStateOf<Overlay>(Overlay.Profile) }
    // Needed only for the offline toasts shown by handleOverlayRequested and handleScanAction.
    val context = LocalContext.current

    // A contact requested by the model opens as a root overlay.
    val openContactId by vm.openContact.collectAsStateWithLifecycle()
    // Keyed on the id, so a new id relaunches the effect. The overlay is set directly, skipping
    // the offline check, and only then is openContactHandled called.
    LaunchedEffect(openContactId) {
        openContactId?.let {
            overlay = Overlay.Contact(it, Overlay.None)
            vm.openContactHandled()
        }
    }

    // Routes a request through the offline gate in handleOverlayRequested. Callers that assign
    // `overlay` directly bypass that gate.
    val onOverlay: (Overlay) -> Unit = { next: Overlay ->
        handleOverlayRequested(context, labels, shellState, overlay = { overlay }, present = { overlay = it }, next)
    }

    // Opens an in-app deeplink.
    val onDeeplink: (String) -> Unit = { link: String -> handleDeeplink(labels, onOverlay = { onOverlay(it) }, overlay = { overlay }, present = { overlay = it }, tab = { tab }, select = { tab = it }, link) }

    // A pending deeplink is opened once and then marked as consumed.
    val pendingDeeplink by AppDeeplinks.pending.collectAsStateWithLifecycle()
    // Reruns whenever the pending link changes; consumed(link) is called after the overlay or tab
    // has been switched.
    LaunchedEffect(pendingDeeplink) {
        pendingDeeplink?.let { link -> onDeeplink(link); AppDeeplinks.consumed(link) }
    }

    // Overlay navigation is manual: system back pops each overlay like its in-app back button.
    if (overlay != Overlay.None) {
        // Registered only while an overlay is shown, so on the bare tab shell back falls through
        // to the next handler, usually the activity's default.
        BackHandler {
            // Example: a Chat opened from a Contact opened at root has from = Contact, so back
            // goes to Contact, then to that Contact's from, None, which shows the tabs again.
            overlay = when (val o = overlay) {
                Overlay.None, is Overlay.Qr, Overlay.Profile, Overlay.Notifications, is Overlay.ExhibitionDetail -> Overlay.None
                is Overlay.Contact -> o.from
                is Overlay.Search -> o.from
                is Overlay.Stand -> o.from
                is Overlay.Chat -> o.from
                is Overlay.CompanyCard -> o.from
                // teamReturn is Profile when Team was opened from Profile, or the company card
                // when opened from CompanyCardOverlay.
                Overlay.Team -> teamReturn
                Overlay.TeamAdd -> Overlay.Team
                // Matches SecurityScreen's own onBack below.
                Overlay.ChangePassword -> Overlay.Security
                // All profile sub-screens back to Profile.
                else -> Overlay.Profile
            }
        }
    }

    // Exactly one branch is composed, so the tab screens leave composition while an overlay is up.
    // Keyed overlays are wrapped in ScopedViewModels with a key built from their id, mode or link.
    when (val o = overlay) {
        is Overlay.Qr -> ScopedViewModels("qr:${o.initialLink.orEmpty()}") { QrOverlay(o, { overlay }, { overlay = it }, onOverlay) }
        is Overlay.Contact -> ScopedViewModels(o.contactId) { ContactOverlay(o, { overlay }, { overlay = it }, onOverlay) }
        // These callbacks set the overlay directly without the offline check. Team records Profile
        // as its return point before it is shown.
        Overlay.Profile -> ProfileScreen(
            onBack = { overlay = Overlay.None },
            // All sub-pages cover the profile; back restores Profile.
            onOpenPersonal = { overlay = Overlay.Personal },
            onOpenOrganization = { overlay = Overlay.Organization },
            onOpenTeam = { teamReturn = Overlay.Profile; overlay = Overlay.Team },
            onOpenAccess = { overlay = Overlay.Access },
            onOpenSecurity = { overlay = Overlay.Security },
            onOpenTheme = { overlay = Overlay.Theme },
            onOpenLanguage = { overlay = Overlay.Language },
            onOpenSupport = { id, title -> overlay = Overlay.Chat(id, title, null, null, true, Overlay.Profile) },
        )
        // Links tapped in a notification go through the same parser as external deeplinks.
        Overlay.Notifications -> NotificationsScreen(
            onBack = { overlay = Overlay.None },
            onOpenDeeplink = onDeeplink,
        )
        // Back follows teamReturn rather than a fixed screen, mirroring the BackHandler branch.
        Overlay.Team -> TeamScreen(
            onBack = { overlay = teamReturn },
            onAddMember = { overlay = Overlay.TeamAdd },
        )
        // Adding a member returns to Team; on success load() runs first on the TeamViewModel from
        // the current ViewModelStoreOwner.
        Overlay.TeamAdd -> {
            val teamModel: TeamViewModel = viewModel()
            AddMemberScreen(
                onBack = { overlay = Overlay.Team },
                onDone = { teamModel.load(); overlay = Overlay.Team },
            )
        }
        // ---- Profile sub-pages: each covers the profile, back returns to it ----
        Overlay.Access -> AccessScreen(onBack = { overlay = Overlay.Profile })
        // Each profile sub-page returns to Profile, which the BackHandler's else branch repeats
        // for system back.
        Overlay.Personal -> PersonalInfoScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Security -> SecurityMenuScreen(
            onBack = { overlay = Overlay.Profile },
            onChangePassword = { overlay = Overlay.ChangePassword },
        )
        // The password screen sits one level below the security menu, so its back returns there
        // rather than to Profile.
        Overlay.ChangePassword -> SecurityScreen(onBack = { overlay = Overlay.Security })
        Overlay.Organization -> OrganizationScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Theme -> ThemeScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Language -> LanguageScreen(onBack = { overlay = Overlay.Profile })
        is Overlay.ExhibitionDetail -> ScopedViewModels(o.exhibitionId) { ExhibitionDetailOverlay(o, { overlay }, { overlay = it }) }
        is Overlay.Stand -> ScopedViewModels(o.participationId) { StandOverlay(o, { overlay }, { overlay = it }, onOverlay) }
        is Overlay.Search -> ScopedViewModels("search-${o.mode}") { SearchOverlay(o, { overlay }, { overlay = it }, onOverlay) }
        is Overlay.CompanyCard -> ScopedViewModels(o.companyId) { CompanyCardOverlay(o, { overlay }, { overlay = it }, onOverlay) { teamReturn = it } }
        is Overlay.Chat -> ScopedViewModels(o.threadId) { ChatOverlay(o, { overlay }, { overlay = it }) }
        // The outer Box lets the tab bar float over the content column, aligned to the bottom
        // centre.
        Overlay.None -> {
        Box(Modifier.fillMaxSize()) {
        // The 64 dp bottom padding keeps the last rows of each tab from sitting under the floating
        // bar.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 64.dp),   // клирения под плавающий таб-бар
        ) {
            // Один баннер на шелле.
            shellState.networkNotice?.let { message -> NetworkNotice(message) }
            // The tab content takes all the height left below the optional network notice.
            Box(Modifier.fillMaxSize()) {
                when (tab) {
                    // Callbacks mix two paths: exhibition, company, materials and search go
                    // through onOverlay and its offline check, while profile, notifications,
                    // contact, organization and stand set the overlay directly.
                    MainTab.Home -> HomeScreen(
                        onOpenProfile = { overlay = Overlay.Profile },
                        onOpenNotifications = { overlay = Overlay.Notifications },
                        notificationsUnread = shellState.notificationsUnread,
                        onOpenContact = { overlay = Overlay.Contact(it, Overlay.None) },
                        onOpenContacts = { tab = MainTab.Contacts },
                        onOpenExhibitions = { tab = MainTab.Exhibitions },
                        onOpenExhibitionDetail = { onOverlay(Overlay.ExhibitionDetail(it)) },
                        onOpenCompany = { onOverlay(Overlay.CompanyCard(it)) },
                        onOpenMaterials = { id -> onOverlay(Overlay.CompanyCard(id, CompanyCardTab.Materials)) },
                        onEditOrganization = { overlay = Overlay.Organization },
                        onOpenSearch = { onOverlay(Overlay.Search(SearchMode.COMPANIES, Overlay.None)) },
                        onOpenStand = { pid, materials ->
                            overlay = Overlay.Stand(pid, if (materials) StandTab.MATERIALS else StandTab.ABOUT, Overlay.None)
                        },
                    )
                    // Both actions open overlays with None as origin, so back lands on this tab
                    // again.
                    MainTab.Exhibitions -> ExhibitionsScreen(
                        onExhibitionTap = { onOverlay(Overlay.ExhibitionDetail(it)) },
                        onSearch = { onOverlay(Overlay.Search(SearchMode.EXHIBITIONS, Overlay.None)) },
                    )
                    MainTab.Contacts -> ContactsTabHost(onOpenContact = { overlay = Overlay.Contact(it, Overlay.None) })
                    // No origin is passed here, so back uses the `from` default declared by
                    // Overlay.Chat.
                    MainTab.Chats -> ChatsScreen(onOpenThread = {
                        overlay = Overlay.Chat(it.id, it.title, it.personName, it.logoUrl, it.isSupport)
                    })
                }
            }
        }

            // Плавающий таб-бар поверх контента
            GarderelTabBar(
                selected = tab,
                onTabSelected = { tab = it },
                onTabBarAction = { handleScanAction(context, labels, shellState) { overlay = it } },
                tabLabel = vm::tabLabel,
                chatsUnread = shellState.chatsUnread,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        }
    }
}

// Tells the model whenever the app comes back to the foreground.
private fun DisposableEffectScope.observeForeground(
    lifecycle: Lifecycle,
    model: MainShellViewModel,
): DisposableEffectResult {
    // With the androidx lifecycle registry, an observer added to an already resumed owner is
    // brought up to date with ON_RESUME, so foreground() also runs once on first composition.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.foreground() }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a recomposed or replaced shell from leaking a
    // listener on the owner.
    return onDispose { lifecycle.removeObserver(observer) }
}

// Everything except profile, theme and language is blocked while offline.
private fun handleOverlayRequested(
    context: Context,
    labels: ShellLabels,
    uiState: ShellUiState,
    overlay: () -> Overlay,
    present: (Overlay) -> Unit,
    next: Overlay,
) {
    // Example: Theme passes while offline, but ExhibitionDetail or CompanyCard is blocked and only
    // the offline toast appears.
    val requiresReadContent = next !is Overlay.Profile && next !is Overlay.Theme && next !is Overlay.Language && next !is Overlay.None
    // Only the overlay is gated; tab switches made elsewhere are never checked here.
    if (uiState.isOffline && requiresReadContent) {
        Toast.makeText(context, labels.offlineSection, Toast.LENGTH_SHORT).show()
    } else {
        present(next)
    }
}

private fun handleDeeplink(
    labels: ShellLabels,
    onOverlay: (Overlay) -> Unit,
    overlay: () -> Overlay,
    present: (Overlay) -> Unit,
    tab: () -> MainTab,
    select: (MainTab) -> Unit,
    deeplink: String,
) {
    val path = if (deeplink.startsWith("https://")) Uri.parse(deeplink).path.orEmpty() else deeplink.removePrefix("garderel://")
    // Dropping blank parts removes the empty pieces from leading, trailing or doubled slashes, so
    // both examples end as two segments.
    val segments = path.split('/').filter(String::isNotBlank)
    // An empty path gives "", which matches no branch, so the link does nothing.
    val primary = segments.getOrNull(0).orEmpty()
    // Only the first two segments are read; anything after the id is ignored.
    val nestedId = segments.getOrNull(1)
    // Unknown first segments, and "stands" or "q" without an id, do nothing. For "q" the full
    // original link is handed to the QR screen, with scanning preferred.
    when (primary) {
        "exhibitions" -> {
            // Only this branch goes through onOverlay and its offline check. The other branches
            // assign the overlay directly.
            if (nestedId != null) onOverlay(Overlay.ExhibitionDetail(nestedId)) else { select(MainTab.Exhibitions); present(Overlay.None) }
        }
        "stands" -> if (nestedId != null) present(Overlay.Stand(nestedId, StandTab.ABOUT, Overlay.None))
        "chats" -> {
            // The link carries only the thread id, so the title comes from labels.tabChats and
            // subtitle and logo stay null.
            if (nestedId != null) present(Overlay.Chat(nestedId, labels.tabChats, null, null, false)) else { select(MainTab.Chats); present(Overlay.None) }
        }
        "contacts" -> {
            // Overlay.Contact is built with only the id, so its origin is the class's default.
            if (nestedId != null) present(Overlay.Contact(nestedId)) else { select(MainTab.Contacts); present(Overlay.None) }
        }
        "access" -> present(Overlay.Access)
        "notifications" -> present(Overlay.Notifications)
        "q" -> if (nestedId != null) present(Overlay.Qr(preferScan = true, initialLink = deeplink))
    }
}

/**
 * The contact opens directly with no offline check, while a company goes through openOverlay and
 * can be blocked offline. Both use None as origin, so closing them returns to the tabs. Callbacks
 * are remembered on their setters to stay stable across recompositions.
 */
@Composable
private fun QrOverlay(
    overlay: Overlay.Qr,
    current: () -> Overlay,
    overlayState: (Overlay) -> Unit,
    openOverlay: (Overlay) -> Unit,
) = QrScreen(
    preferScan = overlay.preferScan,
    initialLink = overlay.initialLink,
    onClose = remember(overlayState) { { overlayState(Overlay.None) } },
    onOpenContact = remember(overlayState) { { contactId: String -> overlayState(Overlay.Contact(contactId, Overlay.None)) } },
    onOpenCompany = remember(openOverlay) { { companyId: String -> openOverlay(Overlay.CompanyCard(companyId, from = Overlay.None)) } },
)

/**
 * The company opens through openOverlay and is subject to the offline gate; the chat is set
 * directly.
 */
@Composable
private fun ContactOverlay(
    overlay: Overlay.Contact,
    current: () -> Overlay,
    overlayState: (Overlay) -> Unit,
    openOverlay: (Overlay) -> Unit,
) {
    // Closing returns to overlay.from, and children record this contact as their origin, so back
    // navigation unwinds one level at a time.
    ContactScreen(
    contactId = overlay.contactId,
        onClose = remember(overlayState, overlay) { { overlayState(overlay.from) } },
        onOpenCompany = remember(openOverlay, overlay) { { companyId: String -> openOverlay(Overlay.CompanyCard(companyId, from = overlay)) } },
        onOpenChat = remember(overlayState, overlay) {
            { chat: OpenedChat -> overlayState(Overlay.Chat(chat.threadId, chat.title, null, chat.logoUrl, false, overlay)) }
        },
    )
}

/**
 * Back always returns to the tabs, matching the BackHandler. Chat, company and stand are set
 * directly without the offline check, each recording this detail as its origin.
 */
@Composable
private fun ExhibitionDetailOverlay(
    overlay: Overlay.ExhibitionDetail,
    current: () -> Overlay,
    overlayState: (Overlay) -> Unit,
) {
    ExhibitionDetailScreen(
        exhibitionId = overlay.exhibitionId,
        onBack = remember(overlayState) { { overlayState(Overlay.None) } },
        onOpenChat = remember(overlayState, overlay) {
            { chat: OpenedChat -> overlayState(Overlay.Chat(chat.threadId, chat.title, null, chat.logoUrl, false, overlay)) }
        },
        onOpenCompany = remember(overlayState, overlay) { { companyId: String -> overlayState(Overlay.CompanyCard(companyId, from = overlay)) } },
        onOpenStand = remember(overlayState, overlay) { { participationId: String -> overlayState(Overlay.Stand(participationId, StandTab.ABOUT, overlay)) } },
    )
}

// Overlay panels of the main shell (stand, search, company card and chat) and their navigation callbacks.

@Composable
private fun StandOverlay(
    overlay: Overlay.Stand,
    current: () -> Overlay,
    state: (Overlay) -> Unit,
    openOverlay: (Overlay) -> Unit,
) {
    // Returns to whatever overlay opened this stand, for example the exhibition detail it was
    // tapped in.
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    // The exhibition detail has no origin field, so back from it goes to the tabs, not back to
    // this stand.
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
    overlay: Overlay.Search,
    current: () -> Overlay,
    state: (Overlay) -> Unit,
    openOverlay: (Overlay) -> Unit,
) {
    // Search opened from a tab has from = None, so back returns to that tab.
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    // The card records this search as its origin, so back from the card reopens the same search
    // mode.
    val onCompanySelect = remember(openOverlay, overlay) {
        { id: String -> openOverlay(Overlay.CompanyCard(companyId = id, from = overlay)) }
    }
    val onOpenExhibition = remember(openOverlay) { { id: String -> openOverlay(Overlay.ExhibitionDetail(id)) } }
    SearchScreen(
        mode = overlay.mode,
        onBack = onBack,
        onOpenCompany = onCompanySelect,
        onOpenExhibition = onOpenExhibition,
    )
}

@Composable
private fun CompanyCardOverlay(
    overlay: Overlay.CompanyCard,
    current: () -> Overlay,
    state: (Overlay) -> Unit,
    openOverlay: (Overlay) -> Unit,
    teamOrigin: (Overlay) -> Unit,
) {
    // Back returns to the card's origin: a search, contact, exhibition detail or None.
    val onBack = remember(state, overlay) { { pushOverlay(state, overlay.from) } }
    // The chat records this card as its origin; it is set directly, without the offline check.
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
    // Organization has no origin field; its back, and the BackHandler, lead to Profile rather than
    // to this card.
    val onOpenOrganization = remember(state) { { pushOverlay(state, Overlay.Organization) } }
    // The return point must be stored before Team is shown; otherwise Team's back would still
    // point at Profile or a previous card.
    val onOpenTeam = remember(teamOrigin, overlay, state) {
        {
            // Remember the card so the team screen can return to it.
            setOverlay(teamOrigin, overlay)
            pushOverlay(state, Overlay.Team)
        }
    }
    // initialTab lets callers such as the home materials link open the card straight on
    // CompanyCardTab.Materials.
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
    overlay: Overlay.Chat,
    current: () -> Overlay,
    state: (Overlay) -> Unit,
) {
    // Returns to the chat's origin; the BackHandler does the same for system back.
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

/**
 * Uses its own offline check rather than handleOverlayRequested, so the scan action is blocked
 * offline and only the toast appears.
 */
private fun handleScanAction(
    context: Context,
    labels: ShellLabels,
    state: ShellUiState,
    present: (Overlay) -> Unit,
) {
    // Returning here leaves the current tab and overlay as they were.
    if (state.isOffline) {
        Toast.makeText(context, labels.offlineSection, Toast.LENGTH_SHORT).show()
        return
    }
    // preferScan comes from the shell state, unlike deeplinked QR links, which always prefer
    // scanning.
    pushOverlay(present, Overlay.Qr(preferScan = state.preferScan))
}

// Shows next in place of the current overlay.
private fun pushOverlay(present: (Overlay) -> Unit, next: Overlay) = present(next)

// Stores the overlay a nested screen returns to.
private fun setOverlay(target: (Overlay) -> Unit, value: Overlay) = target(value)

/**
 * Non-blocking network notice banner below the status bar, with a warning
 * icon and a caption line.
 */
@Composable
private fun NetworkNotice(text: String, modifier: Modifier = Modifier) {
    // Colours come from the composition local, so the banner follows the current Garderel theme.
    val colors = LocalGarderelColors.current
    // The background is applied before statusBarsPadding, so the yellow fill extends behind the
    // status bar while the icon and text sit below it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.yellow_light)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // No content description is given; the caption text next to it carries the message for
        // accessibility.
        Icon(
            painter = painterResource(GarderelIcon.Warning.resId()),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.warning,
        )
        // Long messages wrap, which makes the banner taller and pushes the tab content down.
        Text(
            text = text,
            style = GarderelType.caption,
            color = colors.text_primary,
        )
    }
}
