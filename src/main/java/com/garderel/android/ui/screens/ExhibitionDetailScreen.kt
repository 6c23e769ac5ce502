/*
 * Builds the exhibition detail screen in Compose from the state of an ExhibitionDetailViewModel,
 * starting the load for the given id and forwarding navigation through callbacks. Until a loaded
 * detail is available it shows either an error with retry or a shimmer skeleton, with a back
 * button on top. Once loaded, a detail scaffold gets a poster, a header with access controls, and
 * two pages, Info and Participants, whose scroll states are held one level up so each keeps its
 * position across tab switches. The participants page asks the ViewModel for the next page when
 * its list nears the end, and user actions such as search, tab change, requesting access and
 * opening a chat go back to the ViewModel.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelDetailIconButton
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionDetailViewModel
import com.garderel.shared.home.OpenedChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelDetailScaffold
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.RadiusFull
import com.garderel.android.ui.theme.SpacingM
import com.garderel.android.ui.theme.SpacingS
import com.garderel.android.ui.theme.SpacingXxs
import com.garderel.shared.exhibitions.ExhibitionDetail
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ExhibitionDetailTab
import com.garderel.shared.exhibitions.ExhibitionDetailUiState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXxs
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.shared.designsystem.resId
import com.garderel.shared.org.AccessStatus
import com.garderel.shared.org.ParticipationRole
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.platform.LocalUriHandler
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.theme.spacingL
import androidx.compose.foundation.lazy.items
import com.garderel.android.ui.components.GarderelRowSkeleton
import com.garderel.android.ui.components.GarderelSearchField
import com.garderel.android.ui.components.EmptyState
import com.garderel.shared.core.isLoading
import com.garderel.android.ui.theme.radiusL
import com.garderel.shared.exhibitions.ParticipantItem
import kotlin.collections.listOfNotNull
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.State
import com.garderel.android.ui.components.GarderelShimmerBox
import com.garderel.android.ui.components.garderelPosterHeight

/**
 * Entry point of the screen; the ViewModel defaults to viewModel(), so it is scoped to the current
 * ViewModelStoreOwner unless a caller passes one in.
 */
@Composable
fun ExhibitionDetailScreen(
    exhibitionId: String,
    onBack: () -> Unit,
    onOpenChat: (OpenedChat) -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenStand: (String) -> Unit,
    vm: ExhibitionDetailViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // is not observed in the background.
    val state by vm.viewState.collectAsStateWithLifecycle()
    // Keyed on exhibitionId, so start runs once per id and again only if the id changes, not on
    // every recomposition.
    LaunchedEffect(exhibitionId) { vm.start(exhibitionId) }
    // Forward an opened chat once, then clear it in the ViewModel.
    val opened = state.openedChat
    // Keyed on the chat value, so each new non-null chat starts the effect once; clearing it in
    // the ViewModel first means a restart with the same state would see null and not navigate
    // twice.
    LaunchedEffect(opened) {
        opened?.let { chat ->
            vm.consumeOpenedChat()
            onOpenChat(chat)
        }
    }
    val colors = LocalGarderelColors.current
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        val detail = state.detail
        // Content needs both a finished load and a detail; while isLoading is true the skeleton or
        // error shows, even if an earlier detail is still present.
        if (!state.isLoading && detail != null) {
            DetailContent(state, detail, vm, onBack, onOpenCompany, onOpenStand)
        } else {
            // An error takes precedence over the skeleton, but only when content cannot be shown;
            // a loaded detail hides any error.
            if (state.error != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { ErrorState(state.error!!, state.labels.retry, vm::retry) }
            } else {
                DetailSkeleton()
            }
            // Overlay keeps back navigation available on skeleton and error states.
            GarderelDetailIconButton(
                GarderelIcon.ArrowBack,
                onBack,
                { 1f },
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(spacingXs),
            )
        }
    }
}

/**
 * Wires the loaded state into GarderelDetailScaffold: tab labels and selection, the scroll probe
 * that tells the scaffold whether the active pane can still scroll, and the poster, header and
 * page slots.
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

    // Both list states are created here, not inside the panes, so each pane keeps its scroll
    // position when the scaffold swaps pages.
    val infoListState = rememberLazyListState()
    val participantsListState = rememberLazyListState()
    // rememberUpdatedState gives a State that always holds the latest tab, so the lambda
    // remembered below reads the current tab without being rebuilt.
    val currentTab = rememberUpdatedState(state.tab)
    val title = detail.name
    val tabLabels = listOf(
        labels.tabInfo,
        if (state.participantsTotal > 0) "${labels.tabParticipants} · ${state.participantsTotal}" else labels.tabParticipants,
    )
    // Index 0 means Info; every other tab value maps to 1, matching the order of tabLabels.
    val selectedTab = if (state.tab == ExhibitionDetailTab.Info) 0 else 1
    // Remembered per model so the scaffold receives the same callback instance across
    // recompositions; index 0 selects Info and any other index selects Participants, and the
    // trailing Unit makes the lambda return Unit.
    val onTabSelected = remember(model) {
        { i: Int -> model.setTab(if (i == 0) ExhibitionDetailTab.Info else ExhibitionDetailTab.Participants); Unit }
    }
    // Reports whether the list of the active pane (Info or Participants) can still scroll forward.
    val isScrollable = remember(currentTab, infoListState, participantsListState) {
        { (if (currentTab.value == ExhibitionDetailTab.Info) infoListState else participantsListState).canScrollForward }
    }

    // Page indices passed to page match tabLabels: page 0 is Info and any other page is
    // Participants.
    GarderelDetailScaffold(
        onBack = onBack,
        compactTitle = title,
        tabs = tabLabels,
        selectedIndex = selectedTab,
        onSelected = onTabSelected,
        canScrollForward = isScrollable,
        poster = { HeroPoster(detail, labels) },
        header = {
            val headerAction = remember(model) { RequestAccessAction(model) }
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
 * BoxScope receiver lets the badge use align inside the scaffold's poster box; layers are drawn in
 * order: image, gradient, then the badge on top.
 */
@Composable
private fun BoxScope.HeroPoster(detail: ExhibitionDetail, labels: ExhibitionDetailLabels) {
    val colors = LocalGarderelColors.current
    // The image fills the poster area; the gradient box drawn after it covers it completely.
    GarderelRemoteImage(url = detail.posterUrl, modifier = Modifier.fillMaxSize())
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
        val bottomLeftModifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = SpacingM, bottom = SpacingM + SpacingS)
            .clip(RoundedCornerShape(RadiusFull))
            .background(colors.secondary)
            .padding(SpacingS, SpacingXxs)
        // Badge row: a small white dot and the current-exhibition label on the secondary-coloured
        // capsule built by the modifier above.
        Row(modifier = bottomLeftModifier, horizontalArrangement = Arrangement.spacedBy(SpacingXxs), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(Color.White))
            Text(labels.badgeCurrent, color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}

// Header block: the exhibition name, its city and date lines, its rubric chips and the access block.
@Composable
private fun ColumnScope.HeaderBlock(
    state: ExhibitionDetailUiState,
    detail: ExhibitionDetail,
    labels: ExhibitionDetailLabels,
    onRequestAccess: () -> Unit,
    onOpenStand: (String) -> Unit,
) {
    // The header stacks name, location/date line, optional rubric chips and the access block in
    // one column.
    val colors = LocalGarderelColors.current
    Column {
        Text(
            text = detail.name,
            color = colors.text_primary,
            style = GarderelType.h3,
        )
        Row(
            modifier = Modifier.padding(top = spacingXs),
            horizontalArrangement = Arrangement.spacedBy(spacingM),
        ) {
            // Without a city the row holds only the date line.
            if (detail.city != null) {
                IconLine(GarderelIcon.Location, detail.city!!)
            }
            IconLine(GarderelIcon.Calendar, detail.dateRange)
        }
        // With no rubrics the flow row and its top padding are skipped entirely.
        if (detail.rubrics.isNotEmpty()) {
            GarderelFlowRow(
                Modifier.padding(top = spacingS),
                spacingXs,
                spacingXs,
            ) {
                for (rubric in detail.rubrics) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(colors.blue_light)
                            .padding(horizontal = spacingS, vertical = spacingXxs),
                    ) {
                        Text(
                            text = rubric,
                            color = colors.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // Top and bottom padding separate the access controls from the chips and from the tabs
        // below the header.
        Box(modifier = Modifier.padding(top = spacingM, bottom = spacingXs)) {
            AccessBlock(state, detail, labels, onRequestAccess, onOpenStand)
        }
    }
}

// Access block of the exhibition detail screen: the role and access status pills,
// the stand-staff shortcut, and the request-access button.
@Composable
private fun AccessBlock(
    state: ExhibitionDetailUiState,
    detail: ExhibitionDetail,
    labels: ExhibitionDetailLabels,
    onRequestAccess: () -> Unit,
    onOpenStand: (String) -> Unit,
) {
    // Three independent sections share one column; any of them may be absent, and the spacedBy gap
    // applies only between those shown.
    val colors = LocalGarderelColors.current
    Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
        // Role pill: shown only while access is requested, next to the status pill.
        if (detail.role != null && detail.accessStatus != AccessStatus.NONE) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.Top,
            ) {
                // The row above already excludes NONE, so the role pill appears only for
                // REQUESTED; for GRANTED only the granted pill is shown. EXHIBITOR gets the
                // exhibitor label and any other role the visitor label.
                if (detail.accessStatus != AccessStatus.GRANTED) {
                    StatusPill(
                        if (detail.role == ParticipationRole.EXHIBITOR) labels.roleExhibitor else labels.roleVisitor,
                        colors.surface,
                        colors.textSecondary,
                        bordered = true,
                    )
                }
                when (detail.accessStatus) {
                    AccessStatus.GRANTED -> {
                        // Granted access: green pill with a check icon.
                        StatusPill(labels.accessGranted, colors.greenLight, colors.secondaryDark, GarderelIcon.CheckCircle)
                    }
                    AccessStatus.REQUESTED -> {
                        // Pending request: yellow pill with a clock icon.
                        StatusPill(labels.accessRequested, colors.yellowLight, colors.warning, GarderelIcon.Clock)
                    }
                    AccessStatus.NONE -> {}
                }
            }
        }

        // Pill-button that opens the stand; only for approved stand staff.
        // Disabled without participationId.
        if (detail.accessStatus == AccessStatus.GRANTED && detail.isStandStaff) {
            // Without a participationId the pill still renders but ignores taps; when present, the
            // id is passed to onOpenStand.
            val enabled = detail.participationId != null
            // clip comes before clickable so the touch ripple follows the rounded shape.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(radiusFull))
                    .clickable(enabled = enabled) { detail.participationId?.let(onOpenStand) }
                    .background(colors.blueLight, RoundedCornerShape(radiusFull))
                    .padding(horizontal = spacingM, vertical = spacingXs),
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(GarderelIcon.Stand.resId()), null, Modifier.size(16.dp), tint = colors.primary)
                Text(labels.myStand, color = colors.primary, style = MaterialTheme.typography.labelLarge)
            }
        }

        // The button is only for first contact (the canRequestAccess flag + no status);
        // a pending request is shown by the status pill.
        if (state.canRequestAccess && detail.accessStatus == AccessStatus.NONE) {
            when (detail.accessStatus) {
                AccessStatus.GRANTED -> {}
                AccessStatus.REQUESTED -> {}
                AccessStatus.NONE -> {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(colors.primary)
                            .clickable(enabled = !state.requestingAccess, onClick = onRequestAccess)
                            .padding(horizontal = spacingM, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(spacingXs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The loader replaces the icon during the request while the label stays,
                        // so the button keeps its width.
                        if (state.requestingAccess) {
                            GarderelLoader(size = 16, color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Icon(painterResource(GarderelIcon.Stand.resId()), null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary)
                        }
                        Text(labels.accessRequest, color = MaterialTheme.colorScheme.onPrimary, style = GarderelType.calloutStrong)
                    }
                }
            }
        }
    }
}

// Small rounded label with optional leading icon and optional border.
@Composable
private fun StatusPill(text: String, bg: Color, fg: Color, icon: GarderelIcon? = null, bordered: Boolean = false) {
    // Builds a capsule: clip and background first, then the optional 1dp border in the theme
    // border colour on the same shape, then inner padding.
    val c = LocalGarderelColors.current
    val shape = RoundedCornerShape(radiusFull)
    val base = Modifier.clip(shape).background(bg)
    Row(
        (if (bordered) base.border(1.dp, c.border, shape) else base).padding(horizontal = spacingS, vertical = spacingXxs),
        horizontalArrangement = Arrangement.spacedBy(spacingXxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the same tint as the text, at 14dp.
        if (icon != null) Icon(painterResource(icon.resId()), null, Modifier.size(14.dp), tint = fg)
        Text(text, color = fg, style = MaterialTheme.typography.labelMedium)
    }
}

// Icon followed by secondary-coloured text on one line.
@Composable
private fun IconLine(icon: GarderelIcon, text: String) {
    // Used by the header for the city and date lines.
    val c = LocalGarderelColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(spacingXxs), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon.resId()), null, Modifier.size(15.dp), tint = c.text_secondary)
        Text(text, color = c.text_secondary, style = GarderelType.bodySmall)
    }
}

/**
 * Info page: a LazyColumn of cards driven by the state hoisted in DetailContent, so
 * canScrollForward in the scaffold reflects this list. Every item has a fixed key, so the
 * organizer card appearing or disappearing does not disturb the other items.
 */
@Composable
private fun InfoPane(detail: ExhibitionDetail, labels: ExhibitionDetailLabels, state: LazyListState) {
    val colors = LocalGarderelColors.current
    val handler = LocalUriHandler.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingM),
    ) {
        item(key = "description") {
            InfoCard {
                // A null description falls back to the noDescription label in secondary colour, so
                // this card is always present.
                if (detail.description != null) {
                    Text(detail.description!!, color = colors.text_primary, style = GarderelType.body)
                } else {
                    Text(labels.noDescription, color = colors.text_secondary, style = GarderelType.body)
                }
            }
        }
        item(key = "venue") {
            InfoCard(title = labels.venueTitle) {
                // City and venue address joined, a blank address left out
                InfoRow(
                    GarderelIcon.Location,
                    listOfNotNull(detail.city, detail.venueAddress.ifBlank { null }).joinToString(", "),
                )
                // Same dateRange as in the header, repeated next to the venue.
                InfoRow(GarderelIcon.Calendar, detail.dateRange)
            }
        }
        // The organizer card is left out only when all four fields are null; a blank but non-null
        // value still shows the card.
        val hasOrganizerInfo = detail.organizerName != null || detail.organizerPhone != null ||
            detail.organizerEmail != null || detail.organizerSite != null
        if (hasOrganizerInfo) {
            item(key = "organizer") {
                InfoCard(title = labels.organizerTitle) {
                    // Tappable contacts. A site may arrive scheme-less, so it
                    // gets an https scheme for opening while the row shows the
                    // bare domain.
                    detail.organizerName?.let { InfoRow(GarderelIcon.Company, it) }
                    // Phone and e-mail rows open tel: and mailto: URIs through the platform URI
                    // handler.
                    detail.organizerPhone?.let { phone ->
                        InfoRow(GarderelIcon.Phone, phone) { handler.openUri("tel:$phone") }
                    }
                    detail.organizerEmail?.let { email ->
                        InfoRow(GarderelIcon.Email, email) { handler.openUri("mailto:$email") }
                    }
                    detail.organizerSite?.let { site ->
                        val url = if (site.startsWith("http")) site else "https://$site"
                        InfoRow(GarderelIcon.Link, site.removePrefix("https://").removePrefix("http://")) {
                            handler.openUri(url)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card wrapper shared by the info items: optional title, then the content, spaced by spacingS
 * inside spacingL padding.
 */
@Composable
private fun InfoCard(title: String? = null, content: @Composable () -> Unit) {
    val colors = LocalGarderelColors.current
    GarderelCard {
        Column(Modifier.fillMaxWidth().padding(spacingL), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            if (title != null) Text(title, color = colors.text_primary, style = GarderelType.title)
            content()
        }
    }
}

/**
 * One icon-and-text line; with onClick the row becomes tappable and the text takes the primary
 * colour, otherwise it is plain text in the primary text colour.
 */
@Composable
private fun InfoRow(icon: GarderelIcon, text: String, onClick: (() -> Unit)? = null) {
    val colors = LocalGarderelColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clip(RoundedCornerShape(spacingXs)).clickable(onClick = onClick) else it },
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon.resId()), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.text_secondary)
        Text(text, style = GarderelType.body, color = if (onClick != null) colors.primary else colors.text_primary)
    }
}

/**
 * Participants page: a search field above one of three states, plus an effect that asks for the
 * next page. The list state comes from DetailContent and is used only by the LazyColumn branch.
 */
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
        // derivedStateOf makes readers recompose only when the result changes, not on every scroll
        // frame. With no list laid out, total is 0 and the check reads true, so the flags in the
        // effect below decide. The loading-more item is counted in total. Example: 20 items with
        // index 16 last visible gives 16 >= 16, true.
        androidx.compose.runtime.derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            last >= total - 4
        }
    }
    // The flags and the count are keys so that the effect re-checks when a page finishes (a page
    // that arrives before a frame shows the loading flag changes only the count). If the list is
    // still near the end, the next page loads without further scrolling. The loading flag blocks a
    // second request while one is in flight.
    LaunchedEffect(shouldLoadMore, state.participantsHasMore, state.participantsLoadingMore, state.participantItems.size) {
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
        // The search field stays visible in all three branches; the initial load shows six
        // skeleton rows, an empty result shows EmptyState, and only the last branch attaches
        // listState.
        when {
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
                // Items are keyed by orgId, so each orgId must be unique across all loaded pages,
                // because LazyColumn rejects duplicate keys.
                items(state.participantItems.size, key = { state.participantItems[it].orgId }) { index ->
                    ParticipantsPaneItem(state.participantItems, labels, state, onOpenCompany, model)(index)
                }
                // Indicador no fim da lista enquanto a próxima página é carregada.
                if (state.participantsLoadingMore) {
                    // The fixed key "more" must not equal any orgId for the same reason.
                    item(key = "more") { loadingMoreItem() }
                }
            }
        }
    }
}

// A single participant card: company logo, name, a meta line and, for other companies,
// a chat button that turns into a loader while the chat is opening.
@Composable
internal fun ParticipantCard(
    participant: ParticipantItem,
    labels: ExhibitionDetailLabels,
    opening: Boolean,
    onClick: () -> Unit,
    onChat: () -> Unit,
) {
    // The whole card opens the company via onClick; the chat button is a separate clickable inside
    // it, and the inner clickable takes its own taps, so a chat tap does not also trigger onClick.
    val c = LocalGarderelColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusL))
            .background(c.surface)
            .clickable(onClick = onClick)
            .padding(spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompanySquircle(participant.name, participant.logoUrl)
        // weight(1f) gives the text column the remaining width, keeping the logo at the start and
        // the chat button at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                Text(
                    text = participant.name,
                    color = c.text_primary,
                    maxLines = 1,
                    style = GarderelType.bodyStrong,
                )
                // Own company is marked with the participantYou badge; the same flag hides the
                // chat button below.
                if (participant.isMine) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(c.blue_light)
                            .padding(horizontal = spacingXs, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = labels.participantYou,
                            color = c.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Null parts are dropped before joining: city and rubrics both present give "city ·
            // rubrics", one missing gives just the other, and both null give an empty string,
            // which hides the line.
            val meta = listOfNotNull(participant.city, participant.rubrics).joinToString(" · ")
            if (meta.isNotBlank()) {
                Text(
                    text = meta,
                    color = c.text_secondary,
                    maxLines = 1,
                    style = GarderelType.bodySmall,
                )
            }
        }
        // Shown only for other companies; while opening is true the button ignores taps and shows
        // a loader instead of the chat icon.
        if (!participant.isMine) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(c.blue_light)
                    .clickable(enabled = !opening, onClick = onChat),
                contentAlignment = Alignment.Center,
            ) {
                if (opening) {
                    GarderelLoader(size = 18)
                } else {
                    Icon(
                        painter = painterResource(GarderelIcon.Chat.resId()),
                        contentDescription = labels.write,
                        modifier = Modifier.size(19.dp),
                        tint = c.primary,
                    )
                }
            }
        }
    }
}

/**
 * 46dp logo tile with 14dp corners; the blue_light fill sits behind the remote image, which is
 * clipped to the same shape.
 */
@Composable
private fun CompanySquircle(name: String, logoUrl: String?) {
    val colors = LocalGarderelColors.current
    val shape = RoundedCornerShape(14.dp)

    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(shape)
            .background(colors.blue_light),
        contentAlignment = Alignment.Center,
    ) {
        GarderelRemoteImage(
            logoUrl,
            Modifier
                .fillMaxSize()
                .clip(shape),
        )
    }
}

/**
 * Placeholder shown while loading; it roughly follows the loaded layout: a full-width poster block
 * at garderelPosterHeight with square corners, then title, date-line and pill bars at 70%, 45% and
 * 55% width, a gap, and three row skeletons.
 */
@Composable
private fun DetailSkeleton() {
    Column(modifier = Modifier.fillMaxSize()) {
        GarderelShimmerBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(garderelPosterHeight),
            shape = RoundedCornerShape(0.dp),
        )
        Column(
            modifier = Modifier.padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(spacingS),
        ) {
            GarderelShimmerBox(modifier = Modifier.fillMaxWidth(0.7f).height(24.dp))
            GarderelShimmerBox(modifier = Modifier.fillMaxWidth(0.45f).height(14.dp))
            GarderelShimmerBox(
                modifier = Modifier.fillMaxWidth(0.55f).height(24.dp),
                shape = RoundedCornerShape(radiusFull),
            )
            Spacer(modifier = Modifier.height(spacingS))
            repeat(3) {
                GarderelRowSkeleton()
            }
        }
    }
}

// Readers for state values observed by the screen and the participants pane
private fun uiStateOf(state: State<ExhibitionDetailUiState>): ExhibitionDetailUiState = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value
