/*
 * Shows the contacts tab, either as a single list or, at folder level, as a pager that puts
 * contacts beside the materials archive. The host composables collect view-model state and pass
 * it, with view-model methods as callbacks, into a stateless content composable. That composable
 * picks a loader, an error, an empty state or a list. The list shows pending contacts first, then
 * either exhibition folders or searchable, paged contact rows. The only local state is the
 * selected tab page and the id of a pending contact whose decline still awaits confirmation in a
 * dialog.
 */
package com.garderel.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.PagedTabs
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelSearchField
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.components.accentForSeed
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactFolder
import com.garderel.shared.contacts.ContactPerson
import com.garderel.shared.contacts.ContactStatus
import com.garderel.shared.contacts.ContactsLabels
import com.garderel.shared.contacts.ContactsScope
import com.garderel.shared.contacts.ContactsUiState
import com.garderel.shared.contacts.ContactsViewModel
import com.garderel.shared.contacts.LeadStatus
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.materials.MaterialsArchiveViewModel

/**
 * Collects state from both view models, but builds the pager only while the contacts scope is
 * Folders. Once the user opens a folder or the all-contacts list, the pager and its top bar are
 * dropped and ContactsScreen takes the whole screen with its own top bar and back arrow. By
 * default both view models come from viewModel() for the current owner.
 */
@Composable
fun ContactsTabHost(
    onOpenContact: (String) -> Unit,
    vm: ContactsViewModel = viewModel(),
    materialsVm: MaterialsArchiveViewModel = viewModel(),
) {
    val s by vm.viewState.collectAsStateWithLifecycle()
    val materials by materialsVm.viewState.collectAsStateWithLifecycle()
    // This is created before the early return, so it lives across scope changes. Coming back from
    // a folder to Folders restores the tab that was selected. rememberSaveable also keeps it
    // through configuration changes.
    var selectedPage by rememberSaveable { mutableStateOf(0) }
    // The early return passes the same vm, so the drilled-in screen and the embedded list read and
    // change one shared state.
    if (s.scope != ContactsScope.Folders) {
        ContactsScreen(onOpenContact, vm = vm)
        return
    }
    Scaffold(
        topBar = { GarderelTopBar(title = s.labels.title) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        PagedTabs(
            tabs = listOf(s.labels.title, materials.labels.title),
            selectedIndex = selectedPage,
            onSelected = { selectedPage = it },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) { page ->
            if (page == 0) {
                // embedded = true hides ContactsScreen's own top bar, because the surrounding
                // Scaffold already shows the title above the tabs.
                ContactsScreen(onOpenContact, vm = vm, embedded = true)
            } else {
                // The materials page gets the same onOpenContact callback, so opening a contact
                // from either tab goes through one navigation path.
                MaterialsArchiveScreen(onOpenContact, materialsVm)
            }
        }
    }
}

/**
 * Turns the view model into plain state plus callbacks for ContactsContent. Every user action goes
 * back to a vm method, and the UI changes only through the next emitted viewState.
 */
@Composable
fun ContactsScreen(
    onOpenContact: (String) -> Unit,
    vm: ContactsViewModel = viewModel(),
    embedded: Boolean = false,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below its active state,
    // and resumes with the latest state.
    val s by vm.viewState.collectAsStateWithLifecycle()
    // onRefresh wraps vm.refresh in a lambda and passes it an empty callback, so nothing extra
    // runs here when a refresh finishes.
    ContactsContent(
        state = s,
        embedded = embedded,
        createdBy = vm::createdByLabel,
        countLabel = vm::countLabel,
        onOpenContact = onOpenContact,
        onOpenFolder = vm::openFolder,
        onOpenAll = vm::openAll,
        onBack = vm::backToFolders,
        onSearch = vm::setSearch,
        onConfirm = vm::confirm,
        onDecline = vm::decline,
        onRetry = vm::reload,
        onRefresh = { vm.refresh {} },
        onLoadMore = vm::loadMore,
    )
}

/**
 * Draws a full ContactsUiState and keeps only the pending decline target as its own state. Scope
 * decides the title, the back behaviour, whether folders or contact rows are listed, and whether
 * rows show their exhibition.
 */
@Composable
private fun ContactsContent(
    state: ContactsUiState,
    embedded: Boolean = false,
    createdBy: (ContactPerson) -> String,
    countLabel: (Int) -> String,
    onOpenContact: (String) -> Unit,
    onOpenFolder: (ContactFolder) -> Unit,
    onOpenAll: () -> Unit,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDecline: (String) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // Back is intercepted only away from the folder level. From a folder or the all-contacts list
    // it calls onBack. At Folders the event goes on to outer handlers, for example to leave the
    // screen.
    BackHandler(enabled = state.scope != ContactsScope.Folders, onBack = onBack)
    val labels = state.labels
    val scope = state.scope
    // Holds the id of the pending contact whose decline is being confirmed; null means no dialog.
    // It uses plain remember, so an open dialog is not kept across activity recreation.
    var rejectTarget by remember { mutableStateOf<String?>(null) }
    val bg = MaterialTheme.colorScheme.background
    // An Exhibition scope shows its own name. All shows the all-folder label, and Folders (or any
    // other scope) shows the generic title. Example: opening a folder named "Expo" gives the title
    // "Expo".
    val title = (scope as? ContactsScope.Exhibition)?.name
        ?: if (scope == ContactsScope.All) labels.allFolder else labels.title

    Scaffold(
        topBar = {
            if (!embedded) {
                // A null onBack at the folder level means GarderelTopBar gets no back action
                // there. The system back button is also left alone, because of the BackHandler
                // above.
                GarderelTopBar(
                    title = title,
                    onBack = if (scope == ContactsScope.Folders) null else onBack,
                )
            }
        },
        containerColor = bg,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Order matters: isLoading wins over error, and error wins over empty. An error that
            // arrives while isLoading is still true stays hidden until loading ends.
            when {
                state.isLoading -> GarderelLoader(Modifier.align(Alignment.Center))
                // Error and empty states get a vertical scroll, so the pull gesture still has a
                // scrollable child to work with and pull-to-refresh works even when nothing fills
                // the screen.
                state.error != null -> ErrorState(
                    message = state.error!!,
                    retryLabel = labels.retry,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                )
                state.isEmpty -> {
                    EmptyState(
                        title = labels.empty,
                        subtitle = labels.emptyHint,
                        icon = GarderelIcon.Exchange,
                        accent = GarderelAccent.Blue,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = spacingM,
                        top = spacingXs,
                        end = spacingM,
                        bottom = spacingM,
                    ),
                    verticalArrangement = Arrangement.spacedBy(spacingXs),
                ) {
                    // The search field appears only in contact lists, never at the folder level.
                    // Typing sends each change straight to onSearch.
                    if (!state.showsFolders) item(key = "search") {
                        GarderelSearchField(state.search, onSearch, labels.searchHint)
                    }
                    // operationError is shown as an inline item above the rows, unlike
                    // state.error, which replaces the whole list. Both retry through onRetry.
                    state.operationError?.let { message ->
                        item(key = "error") { ErrorState(message, labels.retry, onRetry) }
                    }
                    // The pending section comes before both the folder list and the contact list,
                    // so incoming requests stay at the top whatever the scope.
                    if (state.pending.isNotEmpty()) {
                        item(key = "pending-title") { SectionTitle(labels.pendingTitle) }
                        // The "pending-" prefix keeps these keys apart from contact rows keyed by
                        // their bare id further down. LazyColumn needs unique keys, even when a
                        // contact appears in both sections.
                        items(
                            state.pending,
                            key = { "pending-${it.id}" },
                        ) { contact ->
                            PendingContactCard(
                                contact = contact,
                                labels = labels,
                                offline = contact.id in state.temporaryIds,
                                busy = state.busyContactId == contact.id,
                                onOpen = { onOpenContact(contact.id) },
                                onConfirm = { onConfirm(contact.id) },
                                onDecline = { rejectTarget = contact.id },
                            )
                        }
                    }

        // Folder mode: a fixed "All" card followed by one card per exhibition folder. Search, the
        // loading placeholder, the no-results text and paging are all skipped in this mode.
        if (state.showsFolders) {
            item(key = "folders-title") { SectionTitle(labels.foldersTitle) }
            item(key = "all") {
                GarderelCard(Modifier.clickable(onClick = onOpenAll)) {
                    Text(labels.allFolder, Modifier.fillMaxWidth().padding(spacingM), style = GarderelType.bodyLarge, color = LocalGarderelColors.current.text_primary)
                }
            }
            // Folders are keyed by exhibitionId, so two folders with the same id would break the
            // LazyColumn key rule.
            items(state.folders, key = { it.exhibitionId }) { folder ->
                FolderRow(
                    folder = folder,
                    labels = labels,
                    countLabel = countLabel(folder.count),
                    onClick = { onOpenFolder(folder) },
                )
            }
                    } else {
                        // The full-height loader appears only while the first page loads. When
                        // rows already exist and more are loading, the rows stay and the load-more
                        // button is only disabled.
                        if (state.loadingItems && state.items.isEmpty()) {
                            item(key = "loading") {
                                Box(Modifier.fillMaxWidth().height(160.dp)) { GarderelLoader(Modifier.align(Alignment.Center)) }
                            }
                        } else if (state.items.isEmpty() && state.pending.isEmpty() && state.operationError == null) {
                            item(key = "empty-search") {
                                Text(
                                    labels.noResults,
                                    modifier = Modifier.padding(spacingM),
                                    style = GarderelType.body,
                                )
                            }
                        }
                        // Rows come from visibleItems, while the emptiness checks above use items.
                        // The exhibition name is shown only in the All scope, because inside a
                        // folder every row has the same exhibition.
                        items(state.visibleItems, key = { it.id }) { contact ->
                            ContactRow(
                                contact = contact,
                                createdBy = createdBy,
                                showExhibition = scope == ContactsScope.All,
                                onClick = { onOpenContact(contact.id) },
                            )
                        }
                        // The button stays in place while a page loads but is disabled, so
                        // repeated taps can't start overlapping loadMore calls.
                        if (state.hasMore) {
                            item(key = "more") {
                                GarderelOutlinedButton(
                                    text = labels.loadMore,
                                    onClick = onLoadMore,
                                    enabled = !state.loadingItems,
                                    size = GarderelButtonSize.Small,
                                    fullWidth = false,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Declining a pending contact asks for confirmation first.
    rejectTarget?.let { id ->
        GarderelConfirmDialog(
            title = labels.declineTitle,
            message = labels.declineBody,
            confirmLabel = labels.decline,
            dismissLabel = labels.cancel,
            destructive = true,
            onConfirm = {
                onDecline(id)
                rejectTarget = null
            },
            onDismiss = { rejectTarget = null },
        )
    }
}

/**
 * Small secondary-coloured heading placed above the pending and folder sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = GarderelType.overline,
        color = LocalGarderelColors.current.text_secondary,
        modifier = Modifier.padding(top = spacingXs, bottom = spacingXxs),
    )
}

/**
 * Two-part folder card. The top part has the cover, a name of up to two lines, dates and an
 * optional city. The bottom strip, tinted from the folder's exhibitionId, shows the count, a live
 * marker, the pending badge and a chevron. The whole card is one click target.
 */
@Composable
fun FolderRow(
    folder: ContactFolder,
    labels: ContactsLabels,
    countLabel: String,
    onClick: () -> Unit,
) {
    val c = LocalGarderelColors.current
    // The colour pair comes from accentForSeed with the exhibition id, so the strip tint and its
    // text and icon colour always match within one card.
    val pair = accentForSeed(folder.exhibitionId).pair()
    GarderelCard(Modifier.clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacingM),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingS),
            ) {
                GarderelRemoteImage(
                    url = folder.coverUrl,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(radiusL)),
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacingXxs)) {
                    Text(
                        folder.name,
                        style = GarderelType.bodyLarge,
                        color = c.text_primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(folder.datesLabel, style = GarderelType.caption, color = c.text_secondary)
                    // The city line is left out entirely when the city is null, instead of leaving
                    // a blank caption.
                    folder.city?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().background(pair.tint).padding(horizontal = spacingM, vertical = spacingXs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                // The count text takes the remaining width with weight(1f), which pushes the live
                // marker, badge and chevron to the end of the strip.
                Text(
                    text = countLabel,
                    style = GarderelType.captionStrong,
                    color = pair.fg,
                    modifier = Modifier.weight(1f),
                )
                if (folder.isLive) {
                    Text(
                        labels.live,
                        style = GarderelType.captionStrong,
                        color = c.success,
                    )
                }
                // The badge appears only for a positive pending count; zero or negative shows
                // nothing.
                if (folder.pending > 0) Badge(folder.pending)
                Icon(
                    painter = painterResource(GarderelIcon.ChevronRight.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = pair.fg,
                )
            }
        }
    }
}

/**
 * Round counter in the primary colour. Values above 9 are shown as "9+" so the text fits the 22 dp
 * circle. Example: 12 becomes "9+" and 3 stays "3".
 */
@Composable
private fun Badge(count: Int) {
    val c = LocalGarderelColors.current
    Box(
        modifier = Modifier.size(22.dp).clip(androidx.compose.foundation.shape.CircleShape).background(c.primary),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (count > 9) "9+" else count.toString(),
            style = GarderelType.captionStrong,
            color = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

/**
 * One contact in a list. From left to right: the avatar with an optional lead dot, a column of up
 * to three text lines, and a right column with the scan time and a pending marker.
 */
@Composable
fun ContactRow(
    contact: Contact,
    createdBy: (ContactPerson) -> String,
    showExhibition: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalGarderelColors.current
    GarderelCard(Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(spacingS),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacingS),
        ) {
            ContactAvatar(contact)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = contact.companyName,
                    style = GarderelType.bodyLarge,
                    color = c.text_primary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The person line appears only when the person has a display name and the contact
                // is not personal. A known position is added after the name, for example "name ·
                // position", while a null position leaves just the name.
                contact.person?.displayName?.takeIf { !contact.isPersonal }?.let { name ->
                    Text(
                        text = listOfNotNull(name, contact.person?.position).joinToString(" · "),
                        style = GarderelType.caption,
                        color = c.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Combines the exhibition name (only when showExhibition is set) with the
                // createdBy text for ourPerson. Example: both present gives "exhibition ·
                // creator", and neither gives "", which the blank check below drops.
                val subtitle = buildList {
                    if (showExhibition) contact.exhibitionName?.let { add(it) }
                    contact.ourPerson?.let { add(createdBy(it)) }
                }.joinToString(" · ")
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        style = GarderelType.caption,
                        color = c.text_secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(spacingXxs),
                horizontalAlignment = Alignment.End,
            ) {
                contact.scannedAtLabel?.let {
                    Text(it, style = GarderelType.caption, color = c.text_secondary)
                }
                // Pending contacts get a small warning-coloured dot under the scan time; the dot
                // has no text.
                if (contact.isPending) {
                    Box(
                        modifier = Modifier.size(8.dp).clip(androidx.compose.foundation.shape.CircleShape).background(c.warning),
                    )
                }
            }
        }
    }
}

/**
 * Company logo on a tint chosen from companyId, or from the contact id when there is no company,
 * so every contact still gets a stable background behind a missing logo. When the contact asks for
 * it, a lead-status dot sits on the bottom-end corner.
 */
@Composable
private fun ContactAvatar(contact: Contact) {
    val c = LocalGarderelColors.current
    Box(contentAlignment = Alignment.TopStart) {
        GarderelRemoteImage(
            url = contact.companyLogoUrl,
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(radiusL))
                .background(accentForSeed(contact.companyId ?: contact.id).pair().tint),
        )
        if (contact.showsLeadDot) {
            // HOT, PARTNER, DEFERRED and REJECTED get their own colours. Any other value,
            // including null, falls back to the new-lead colour.
            val dot = when (contact.leadStatus) {
                LeadStatus.HOT -> c.lead_hot
                LeadStatus.PARTNER -> c.lead_partner
                LeadStatus.DEFERRED -> c.lead_deferred
                LeadStatus.REJECTED -> c.lead_rejected
                else -> c.lead_new
            }
            // Makes a ringed dot: a 12 dp circle in the surface colour, 2 dp of padding, then an
            // inner circle clipped again and filled with the lead colour. This leaves a thin ring
            // between the dot and the logo.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).size(12.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(c.surface).padding(2.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(dot),
            )
        }
    }
}

/**
 * Card for a contact request awaiting action. Tapping the card opens it, and below the header it
 * shows either confirm and decline buttons or an offline hint. The callbacks carry no id; the
 * caller binds the id.
 */
@Composable
fun PendingContactCard(
    contact: Contact,
    labels: ContactsLabels,
    offline: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
) {
    val c = LocalGarderelColors.current
    GarderelCard(Modifier.clickable(onClick = onOpen)) {
        Column(Modifier.fillMaxWidth().padding(spacingS), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacingS)) {
                GarderelRemoteImage(contact.companyLogoUrl, Modifier.size(46.dp).clip(RoundedCornerShape(radiusL)))
                Column(Modifier.weight(1f)) {
                    Text(
                        contact.companyName,
                        style = GarderelType.bodyLarge,
                        color = c.text_primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins the exhibition name with the person's name (left out for personal
                    // contacts). When both are missing the caption is an empty string, but it is
                    // still rendered.
                    val detail = listOfNotNull(
                        contact.exhibitionName,
                        contact.person?.displayName?.takeIf { !contact.isPersonal },
                    ).joinToString(" · ")
                    Text(detail, style = GarderelType.caption, color = c.text_secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The "pending" text appears only when the status is PENDING and the contact can be
            // resolved. Any other mix, such as PENDING without canResolve, shows the waiting text.
            Text(
                text = if (contact.status == ContactStatus.PENDING && contact.canResolve) labels.statusPending else labels.statusWaiting,
                style = GarderelType.caption,
                color = c.text_secondary,
            )
            // Offline (temporary) contacts get the hint in place of the buttons, so confirm and
            // decline can't be triggered for them.
            if (offline) {
                Text(labels.offlineHint, style = GarderelType.caption, color = c.text_secondary)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(spacingXs), verticalAlignment = Alignment.Top) {
                    // While busy, both buttons are disabled and only the confirm button shows a
                    // loading state. The two share the row width equally through weight(1f).
                    GarderelPrimaryButton(
                        text = labels.confirm,
                        onClick = onConfirm,
                        enabled = !busy,
                        loading = busy,
                        size = GarderelButtonSize.Medium,
                        fullWidth = true,
                        modifier = Modifier.weight(1f),
                    )
                    GarderelOutlinedButton(
                        text = labels.decline,
                        onClick = onDecline,
                        enabled = !busy,
                        size = GarderelButtonSize.Medium,
                        fullWidth = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
