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

/**
 * An exhaustive when, so adding a MainTab value fails to compile until it is given an icon.
 */
private val MainTab.icon: GarderelIcon
    get() = when (this) {
        MainTab.Home -> GarderelIcon.Home
        MainTab.Exhibitions -> GarderelIcon.Exhibitions
        MainTab.Contacts -> GarderelIcon.Exchange
        MainTab.Chats -> GarderelIcon.Chat
    }

@Composable
fun MainShell(vm: MainShellViewModel = viewModel()) {
    val shellState by vm.viewState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the lifecycle and the model, so the effect is disposed and re-run whenever the
    // owner or the model instance changes.
    DisposableEffect(lifecycle, vm) { lifecycleEffect(lifecycle, vm) }
    val labels = shellState.labels
    // rememberSaveable keeps the tab and the overlay across configuration changes, so the stored
    // values must be saveable in a Bundle.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    var overlay by rememberSaveable { mutableStateOf<Overlay>(Overlay.None) }
    // Where the nested Team screen returns to.
    var teamReturn by rememberSaveable { mutableStateOf<Overlay>(Overlay.Profile) }
    val context = LocalContext.current

    // A contact requested by the model opens as a root overlay.
    val openContactId by vm.openContact.collectAsStateWithLifecycle()
    LaunchedEffect(openContactId) {
        openContactId?.let {
            overlay = Overlay.Contact(it, Overlay.None)
            // Acknowledged after presenting. The origin None makes back return to the tabs.
            vm.openContactHandled()
        }
    }

    // Passes getter and setter lambdas, so the handler reads the overlay current at call time
    // rather than the value captured when this lambda was composed.
    val onOverlay: (Overlay) -> Unit = { next: Overlay ->
        handleOverlayRequest(context, labels, shellState, overlay = { overlay }, present = { overlay = it }, next)
    }

    // Opens an in-app deeplink.
    val onDeeplink: (String) -> Unit = { link: String -> handleDeeplink(labels, onOverlay = { onOverlay(it) }, overlay = { overlay }, present = { overlay = it }, tab = { tab }, select = { tab = it }, link) }

    // A pending deeplink is opened once and then marked as consumed.
    val pendingDeeplink by AppDeeplinks.pending.collectAsStateWithLifecycle()
    LaunchedEffect(pendingDeeplink) {
        // LaunchedEffect re-runs only when the value changes. Marking the link consumed after
        // opening it keeps it from being opened again.
        pendingDeeplink?.let { link -> onDeeplink(link); AppDeeplinks.consumed(link) }
    }

    // Overlay navigation is manual: system back pops each overlay like its in-app back button.
    if (overlay != Overlay.None) {
        // Registered only while an overlay is open, so on the tab screens system back is left to
        // the activity.
        BackHandler {
            // Must mirror each screen's own onBack, or system back and the in-app back button
            // would lead to different places.
            overlay = when (val o = overlay) {
                // Root overlays close straight to the tabs. None is listed only to keep the when
                // exhaustive, since the handler is registered only while an overlay is shown.
                Overlay.None, is Overlay.Qr, Overlay.Profile, Overlay.Notifications, is Overlay.ExhibitionDetail -> Overlay.None
                is Overlay.Contact -> o.from
                is Overlay.Search -> o.from
                is Overlay.Stand -> o.from
                is Overlay.Chat -> o.from
                is Overlay.CompanyCard -> o.from
                // Team is reached from more than one place, so back returns to whatever teamReturn
                // held when Team was opened.
                Overlay.Team -> teamReturn
                Overlay.TeamAdd -> Overlay.Team
                // Change password sits one level under Security, not directly under Profile.
                Overlay.ChangePassword -> Overlay.Security
                // All profile sub-screens back to Profile.
                else -> Overlay.Profile
            }
        }
    }

    // Each keyed overlay gets a key built from its target, for example "search-" plus the mode, so
    // different targets get different keys.
    when (val o = overlay) {
        is Overlay.Qr -> ScopedViewModels("qr:${o.initialLink.orEmpty()}") { qrOverlayContent(o, overlay = { overlay }, present = { overlay = it }, onOverlay) }
        is Overlay.Contact -> ScopedViewModels(o.contactId) { contactOverlayContent(o, overlay = { overlay }, present = { overlay = it }, onOverlay) }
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
        Overlay.Notifications -> NotificationsScreen(
            onBack = { overlay = Overlay.None },
            onOpenDeeplink = onDeeplink,
        )
        Overlay.Team -> TeamScreen(
            onBack = { overlay = teamReturn },
            onAddMember = { overlay = Overlay.TeamAdd },
        )
        Overlay.TeamAdd -> {
            // Obtained from the enclosing ViewModelStoreOwner. load() is called before switching
            // back to Team.
            val teamModel: TeamViewModel = viewModel()
            AddMemberScreen(
                onBack = { overlay = Overlay.Team },
                onDone = { teamModel.load(); overlay = Overlay.Team },
            )
        }
        // ---- Profile sub-pages: each covers the profile, back returns to it ----
        Overlay.Access -> AccessScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Personal -> PersonalInfoScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Security -> SecurityMenuScreen(
            onBack = { overlay = Overlay.Profile },
            onChangePassword = { overlay = Overlay.ChangePassword },
        )
        Overlay.ChangePassword -> SecurityScreen(onBack = { overlay = Overlay.Security })
        Overlay.Organization -> OrganizationScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Theme -> ThemeScreen(onBack = { overlay = Overlay.Profile })
        Overlay.Language -> LanguageScreen(onBack = { overlay = Overlay.Profile })
        is Overlay.ExhibitionDetail -> ScopedViewModels(o.exhibitionId) { exhibitionDetailContent(o, overlay = { overlay }, present = { overlay = it }) }
        is Overlay.Stand -> ScopedViewModels(o.participationId) { standOverlayContent(o, overlay = { overlay }, present = { overlay = it }, onOverlay) }
        is Overlay.Search -> ScopedViewModels("search-${o.mode}") { searchOverlayContent(o, overlay = { overlay }, present = { overlay = it }, onOverlay) }
        is Overlay.CompanyCard -> ScopedViewModels(o.companyId) { companyCardOverlayContent(o, overlay = { overlay }, present = { overlay = it }, onOverlay, teamReturn = { teamReturn }) }
        is Overlay.Chat -> ScopedViewModels(o.threadId) { chatOverlayContent(o, overlay = { overlay }, present = { overlay = it }) }
        // Tabs and the tab bar are composed only when no overlay is open; any overlay replaces the
        // whole shell.
        Overlay.None -> {
        Box(Modifier.fillMaxSize()) {
        // The 64 dp bottom padding keeps content clear of the tab bar drawn on top of it in the
        // outer Box.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 64.dp),   // клирения под плавающий таб-бар
        ) {
            // Один баннер на шелле.
            shellState.networkNotice?.let { message -> NetworkNotice(message) }
            Box(Modifier.fillMaxSize()) {
                when (tab) {
                    // Some taps go through onOverlay and handleOverlayRequest, while others assign
                    // the overlay directly and skip that handler.
                    MainTab.Home -> HomeScreen(
                        onProfile = { overlay = Overlay.Profile },
                        onNotifications = { overlay = Overlay.Notifications },
                        notificationsCount = shellState.notificationsUnread,
                        onContactTap = { overlay = Overlay.Contact(it, Overlay.None) },
                        onOpenContacts = { tab = MainTab.Contacts },
                        onOpenExhibitions = { tab = MainTab.Exhibitions },
                        onExhibitionTap = { onOverlay(Overlay.ExhibitionDetail(it)) },
                        onCompanyTap = { onOverlay(Overlay.CompanyCard(it)) },
                        onCompanyMaterials = { id -> onOverlay(Overlay.CompanyCard(id, CompanyCardTab.Materials)) },
                        onOrganization = { overlay = Overlay.Organization },
                        onSearchCompanies = { onOverlay(Overlay.Search(SearchMode.COMPANIES, Overlay.None)) },
                        onStandTap = { pid, materials ->
                            overlay = Overlay.Stand(pid, if (materials) StandTab.MATERIALS else StandTab.ABOUT, Overlay.None)
                        },
                    )
                    MainTab.Exhibitions -> ExhibitionsScreen(
                        onExhibitionTap = { onOverlay(Overlay.ExhibitionDetail(it)) },
                        onSearch = { onOverlay(Overlay.Search(SearchMode.EXHIBITIONS, Overlay.None)) },
                    )
                    MainTab.Contacts -> ContactsTabHost(onContactTap = { overlay = Overlay.Contact(it, Overlay.None) })
                    MainTab.Chats -> ChatsScreen(onChatTap = {
                        overlay = Overlay.Chat(it.id, it.title, it.personName, it.logoUrl, it.isSupport)
                    })
                }
            }
        }

            // Плавающий таб-бар поверх контента
            GarderelTabBar(
                selected = tab,
                onTabSelected = { tab = it },
                onTabBarAction = { onTabBarAction(context, labels, shellState) { overlay = it } },
                tabLabel = vm::tabLabel,
                chatsUnread = shellState.chatsUnread,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        }
    }
}
