/*
 * Renders the home screen. It collects HomeViewModel state, draws a top bar with an avatar button
 * and a notification bell, and places a pull-to-refresh column beneath it. HomeScreen triggers an
 * organization refresh once and attaches a lifecycle observer that reports visibility to the view
 * model. HomeContent passes the state snapshot and callbacks down to HomeFeed. HomeFeed decides
 * from HomeUiState fields which lazy sections to emit: pending contacts, meeting banner, stands
 * pager, recent contacts, company card, skeleton, offline notice and exhibitions. Most cards hold
 * no state of their own, apart from the decline dialog flag, and taps leave through callback
 * parameters or through callbacks built from the view model.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.home.HomeViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerScope
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.home.CompanyVisitka
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.home.HomeStand
import androidx.compose.foundation.layout.fillMaxWidth
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.controlButtonHeightSmall
import com.garderel.android.ui.theme.controlButtonIconMedium
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelProgressBar
import com.garderel.shared.home.MeetingProgressBanner
import com.garderel.android.ui.theme.radiusS
import com.garderel.shared.home.CompanySetupCard
import com.garderel.shared.contacts.Contact
import com.garderel.shared.home.CompanyResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garderel.android.ui.components.GarderelConfirmDialog
import androidx.compose.runtime.MutableState
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.theme.SpacingS
import com.garderel.android.ui.theme.SpacingXxs
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import com.garderel.android.ui.components.GarderelCardSkeleton
import com.garderel.android.ui.components.GarderelSearchEntry

/**
 * Entry composable. Every navigation callback defaults to a no-op, so a caller wires only the
 * targets it needs. The view model defaults to viewModel() from the nearest ViewModelStoreOwner.
 * notificationsUnread comes from the caller, not from the view model state, and feeds only the
 * bell and its badge.
 */
@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    notificationsUnread: Int = 0,
    onOpenContact: (String) -> Unit = {},
    onOpenContacts: () -> Unit = {},
    onOpenExhibitions: () -> Unit = {},
    onOpenExhibitionDetail: (String) -> Unit = {},
    onOpenCompany: (String) -> Unit = {},
    onOpenMaterials: (String) -> Unit = {},
    onEditOrganization: () -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onOpenStand: (String, Boolean) -> Unit = { _, _ -> },
    vm: HomeViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects viewState only while the lifecycle is at least STARTED.
    // Every composable below reads this one snapshot, and labels come from it too, so text follows
    // the view model.
    val state by vm.viewState.collectAsStateWithLifecycle()
    val s = state.labels
    val colors = LocalGarderelColors.current
    // Keyed on Unit, the effect runs refreshOrganization once when HomeScreen enters composition,
    // and recomposition does not restart it. It runs again only if the screen leaves composition
    // and comes back.
    LaunchedEffect(Unit) {
        vm.refreshOrganization()
    }
    // Home counts as visible from ON_START to ON_STOP: stands and access refresh meanwhile.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on lifecycle and vm makes Compose dispose the old observer before registering a new
    // one whenever either changes. Disposal also reports the screen as hidden, so one observer per
    // screen instance stays attached.
    DisposableEffect(lifecycle, vm) { observeHomeVisible(lifecycle, vm, this) }
    // Slot wiring: the bell goes on the trailing side and the avatar is the navigation icon. The
    // content lambda receives the scaffold's inner padding, which HomeContent applies so the feed
    // starts below the top bar.
    GarderelScaffold(
        title = s.title,
        actions = { HomeNotificationsButton(onOpenNotifications, s, notificationsUnread, colors) },
        navigationIcon = { HomeProfileButton(state, onOpenProfile, s, colors) },
        centerTitle = true,
    ) { pad ->
        HomeContent(
            s,
            onOpenSearch,
            vm,
            state,
            onOpenContact,
            onOpenContacts,
            onOpenStand,
            onOpenExhibitions,
            onOpenExhibitionDetail,
            onOpenCompany,
            onOpenMaterials,
            onEditOrganization,
            pad,
        )
    }
}

/** Under the top bar: pull to refresh over the greeting, the company search entry and the feed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeContent(
    labels: HomeLabels,
    onOpenSearch: () -> Unit,
    vm: HomeViewModel,
    state: HomeUiState,
    onOpenContact: (String) -> Unit,
    onOpenContacts: () -> Unit,
    onOpenStand: (String, Boolean) -> Unit,
    onOpenExhibitions: () -> Unit,
    onOpenExhibitionDetail: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenMaterials: (String) -> Unit,
    onEditOrganization: () -> Unit,
    padding: PaddingValues,
) {
    val colors = LocalGarderelColors.current
    // Arguments are positional. isRefreshing drives the indicator, the value built from vm is the
    // onRefresh callback run when the user pulls, and the scaffold padding is applied to the whole
    // box, pull area included.
    PullToRefreshBox(state.isRefreshing, HomeViewModelRefresh(vm), Modifier.fillMaxSize().padding(padding)) {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(spacingM), verticalArrangement = Arrangement.spacedBy(spacingS)) {
                // The greeting and organization lines are emitted only when their fields are
                // non-null. The organization line reads as the label, a colon, then the name.
                state.greetingText?.let { Text(it, style = GarderelType.title, color = colors.text_primary) }
                state.organizationName?.let { Text("${labels.organizationLabel}: $it", style = GarderelType.caption, color = colors.text_secondary) }
                GarderelSearchEntry(labels.searchHint, onOpenSearch)
            }
            // HomeFeed gets the raw navigation callbacks plus four callbacks built from vm. They
            // cover confirming a contact, declining one, hiding the setup card and the speech
            // model action. The two contact callbacks take the contact id.
            HomeFeed(
                state, onOpenContact, onOpenContacts, ConfirmContactReference(vm), DeclineContactReference(vm), onOpenStand,
                onOpenExhibitions, onOpenExhibitionDetail, onOpenCompany, onOpenMaterials, onEditOrganization,
                DismissSetupReference(vm), DownloadSpeechModelReference(vm),
            )
        }
    }
}

// Keeps the view model informed of whether the home screen is at least started.
private fun observeHomeVisible(
    lifecycle: Lifecycle,
    viewModel: HomeViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // One observer covers both edges: ON_START reports visible and ON_STOP reports hidden. Other
    // events are ignored, so a paused but still started screen stays visible.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            viewModel.setHomeVisible(true)
        }
        if (event == Lifecycle.Event.ON_STOP) {
            viewModel.setHomeVisible(false)
        }
    }
    // The observer is attached before the initial flag is written, so a start or stop arriving
    // right after is not missed.
    lifecycle.addObserver(observer)
    // Writes the flag from the current state at once, so the view model matches the lifecycle
    // without waiting for a further event. Composed while RESUMED, this gives true.
    viewModel.setHomeVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    // onDispose undoes both steps. The observer is removed so it cannot report after disposal, and
    // the flag is forced to false. Leaving composition therefore counts as hidden even while the
    // activity is still started.
    return scope.onDispose {
        lifecycle.removeObserver(observer)
        viewModel.setHomeVisible(false)
    }
}

/**
 * Avatar button for the navigation slot. A 42dp circle holds a 36dp image, which leaves 3dp per
 * side where the 2.5dp access ring is drawn.
 */
@Composable
private fun HomeProfileButton(
    state: HomeUiState,
    onOpenProfile: () -> Unit,
    labels: HomeLabels,
    colors: GarderelColors,
) {
    // Modifier order matters here. The border is drawn from the unclipped bounds, and the clip
    // placed before clickable makes the ripple circular.
    Box(
        Modifier
            .padding(start = 12.dp)
            .size(42.dp)
            .then(
                if (state.hasGarderelAccess) {
                    // The access ring is a linear gradient of gold, highlight, gold, deep, stroked
                    // along the circle. Without access, an empty Modifier is chained, so the rest
                    // of the chain stays the same.
                    Modifier.border(
                        width = 2.5.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                colors.access_gold,
                                colors.access_highlight,
                                colors.access_gold,
                                colors.access_deep,
                            ),
                        ),
                        shape = CircleShape,
                    )
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .clickable(onClick = onOpenProfile)
            .semantics {
                // Screen readers hear the profile title. With access they also hear the
                // access-active label as state.
                contentDescription = labels.profileTitle
                stateDescription = if (state.hasGarderelAccess) labels.garderelAccessActive else ""
            },
        contentAlignment = Alignment.Center,
    ) {
        // Centered by contentAlignment and clipped to its own 36dp circle inside the ring.
        GarderelRemoteImage(state.userAvatarUrl, Modifier.size(36.dp).clip(CircleShape))
    }
}

/**
 * The outer Box stacks the unread badge over the top-right corner of the IconButton without
 * changing the button's size.
 */
@Composable
private fun HomeNotificationsButton(
    onNotifications: () -> Unit,
    labels: HomeLabels,
    unreadCount: Int,
    colors: GarderelColors,
) {
    Box(Modifier.padding(end = 4.dp), contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = onNotifications,
            modifier = Modifier.semantics {
                contentDescription = labels.notificationsTitle
                // The state is always the raw count, including 0 and values above 99. Screen
                // readers hear the exact number even when the badge is capped or hidden.
                stateDescription = unreadCount.toString()
            },
        ) {
            Icon(
                painterResource(GarderelIcon.Notification.resId()),
                contentDescription = null,
                tint = colors.text_primary,
            )
        }
        // The badge exists only for counts above zero. It sits 2dp left and 4dp down from the
        // top-right corner and starts as an 18dp circle that widens for longer text.
        if (unreadCount > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-2).dp, y = 4.dp)
                    .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Caps the visible text at two digits: 7 shows "7", 99 shows "99", 150 shows
                // "99+".
                val txt = if (unreadCount > 99) "99+" else unreadCount.toString()
                Text(
                    txt,
                    color = colors.white,
                    style = GarderelType.caption,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Pager page for a stand and the lazy feed item for a company visitka with its setup card.

@Composable
private fun StandPage(
    state: HomeUiState,
    labels: HomeLabels,
    onStandAction: (String, Boolean) -> Unit,
    pagerScope: PagerScope,
    page: Int,
) {
    // page comes from the HorizontalPager in HomeFeed, whose page count is state.stands.size, so
    // it indexes from 0 to size − 1.
    val stand = state.stands[page]
    // Both actions send the same participationId, and the Boolean tells them apart: false opens
    // the stand, true its materials.
    StandRailCard(
        stand = stand,
        labels = labels,
        onOpenStand = { onStandAction(stand.participationId, false) },
        onOpenMaterials = { onStandAction(stand.participationId, true) },
    )
}

/**
 * Lazy feed item for the company. For card taps, the company id goes to onVisitkaOpen; for the
 * materials button, it goes to onVisitkaAction.
 */
@Composable
private fun VisitkaItem(
    state: HomeUiState,
    visitka: CompanyVisitka,
    labels: HomeLabels,
    onVisitkaOpen: (String) -> Unit,
    onVisitkaAction: (String) -> Unit,
    onEditOrganization: () -> Unit,
    onHideSetup: () -> Unit,
    itemScope: LazyItemScope,
) {
    // Negative spacing lets the visitka card overlap the setup card slightly.
    Column(
        modifier = Modifier.padding(horizontal = spacingM),
        verticalArrangement = Arrangement.spacedBy(-spacingXs),
    ) {
        // The setup card is drawn only when state.setup is non-null. Its square bottom corners
        // meet the visitka card, which the negative spacing pulls up under it by spacingXs.
        state.setup?.let { setup ->
            CompanySetupCard(
                card = setup,
                onFill = onEditOrganization,
                onHide = onHideSetup,
            )
        }
        // Placed second, so it draws over the setup card's lower edge where the two overlap.
        VisitkaCard(
            visitka = visitka,
            labels = labels,
            onOpenCard = { onVisitkaOpen(visitka.id) },
            onOpenMaterials = { onVisitkaAction(visitka.id) },
        )
    }
}

// Stand rail card: draws a stand's cover image with a dark gradient, its exhibition name,
// city and date range, and a clickable pill that shows the materials count.
@Composable
private fun StandRailCard(stand: HomeStand, labels: HomeLabels, onOpenStand: () -> Unit, onOpenMaterials: () -> Unit) {
    val colors = LocalGarderelColors.current
    // Fixed 200dp height, with width tied to the screen rather than the pager page. On a
    // 360dp-wide screen the card is 288dp wide.
    Box(
        modifier = Modifier
            .width(LocalConfiguration.current.screenWidthDp.dp - 72.dp)
            .height(200.dp)
            .clip(RoundedCornerShape(radiusL))
            .clickable(onClick = onOpenStand),
        contentAlignment = Alignment.TopStart,
    ) {
        GarderelRemoteImage(stand.coverUrl, Modifier.fillMaxSize())
        // Scrim between the image and the text. Black rises from 15% alpha at the top, through 55%
        // at 45% height, to 85% at the bottom, where the white text sits.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to Color.Black.copy(alpha = 0.15f),
                    0.45f to Color.Black.copy(alpha = 0.55f),
                    1.00f to Color.Black.copy(alpha = 0.85f),
                )
            )
        )
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Long exhibition names wrap to two lines, then end in an ellipsis.
            Text(stand.exhibitionName, style = GarderelType.titleSmall, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Joins whichever of city and dateRange are non-null with " · ". Both give "city ·
            // dates", one gives that value alone, and neither gives an empty line.
            val info = listOfNotNull(stand.city, stand.dateRange).joinToString(" · ")
            Text(info, style = GarderelType.caption, color = Color.White.copy(alpha = 0.85f), maxLines = 1)
            // The pill has its own clickable inside the card's clickable. A tap on the pill is
            // taken by the inner one, so it calls onOpenMaterials and not onOpenStand.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(onClick = onOpenMaterials)
                    .padding(horizontal = spacingM, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXxs),
            ) {
                Icon(
                    painter = painterResource(GarderelIcon.Catalog.resId()),
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(15.dp),
                )
                // The count is always shown, zero included, as "label · 4". The visitka badge
                // instead hides at zero.
                Text(
                    "${labels.standMaterials} · ${stand.materialsCount}",
                    style = GarderelType.calloutStrong,
                    color = colors.primary,
                )
            }
        }
    }
}

// A tappable company card with a logo, title and city, plus a materials
// button that shows a count badge when materials exist.
@Composable
private fun VisitkaCard(
    visitka: CompanyVisitka,
    labels: HomeLabels,
    onOpenCard: () -> Unit,
    onOpenMaterials: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // The clip comes before clickable, so the ripple of the whole-card tap follows the radiusL
    // corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusL))
            .clickable(onClick = onOpenCard),
    ) {
        // matchParentSize sizes the gradient to the Box after the Row is measured. The background
        // never changes the card's height; the Row alone sets it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(colors.hero_gradient_start, colors.hero_gradient_end),
                    ),
                ),
        )

        Row(
            modifier = Modifier.padding(spacingM),
            horizontalArrangement = Arrangement.spacedBy(spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GarderelRemoteImage(
                url = visitka.logoUrl,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(radiusM)),
            )

            // weight(1f) takes the width left after the 52dp logo and the button. Long names end
            // in an ellipsis instead of pushing the button out.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = visitka.name,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = GarderelType.titleSmall,
                )
                // Gives "visitka title · city", or the title alone when city is null.
                Text(
                    text = listOfNotNull(labels.visitkaTitle, visitka.city)
                        .joinToString(separator = " · "),
                    color = Color.White.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = GarderelType.caption,
                )
            }

            // Wrapper Box, so the badge can overhang the button's corner; offset moves it without
            // changing the layout size.
            Box {
                // White circle of controlButtonHeightSmall size with its own clickable. Taps here
                // call onOpenMaterials, not onOpenCard, and the icon carries materialsLabel for
                // accessibility.
                Box(
                    modifier = Modifier
                        .size(controlButtonHeightSmall)
                        .clip(RoundedCornerShape(radiusFull))
                        .background(Color.White)
                        .clickable(onClick = onOpenMaterials),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(GarderelIcon.Files.resId()),
                        contentDescription = labels.materialsLabel,
                        modifier = Modifier.size(controlButtonIconMedium),
                        tint = colors.primary,
                    )
                }
                // The badge appears only for a positive count. It is shifted 5dp right and 5dp up
                // over the button's corner, and its 1.5dp white padding forms a ring between the
                // badge and the button.
                if (visitka.materialsCount > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(
                                x = 5.dp,
                                y = (-5).dp,
                            )
                            .clip(RoundedCornerShape(radiusFull))
                            .background(Color.White)
                            .padding(1.5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Starts as a 16dp circle and widens with 4dp side padding for multi-digit
                        // counts.
                        Box(
                            modifier = Modifier
                                .defaultMinSize(
                                    minWidth = 16.dp,
                                    minHeight = 16.dp,
                                )
                                .clip(RoundedCornerShape(radiusFull))
                                .background(colors.primary)
                                .padding(horizontal = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Prints the count in full, with no cap, unlike the bell's "99+".
                            Text(
                                text = visitka.materialsCount.toString(),
                                color = Color.White,
                                style = GarderelType.captionStrong,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Meeting progress card with its icon, texts, optional progress bar and optional action button.
@Composable
private fun MeetingBanner(
    banner: MeetingProgressBanner,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalGarderelColors.current
    GarderelCard(modifier, true) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
                FileCircle(GarderelIcon.Mic, c.primary.copy(alpha = 0.14f), c.primary, null)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacingXxs)) {
                    Text(banner.title, style = GarderelType.bodyStrong, color = c.text_primary)
                    // The subtitle and progress bar each appear only when their field is non-null,
                    // so the text column can shrink to the title alone.
                    banner.subtitle?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
                    banner.progress?.let { GarderelProgressBar(it) }
                }
            }
            // The button appears only when actionTitle is non-null, pushed to the right by a
            // full-width Box aligned CenterEnd. onAction is the same whatever the title says;
            // HomeFeed decides what it does.
            banner.actionTitle?.let { action ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    GarderelPrimaryButton(action, onAction, size = GarderelButtonSize.Small, fullWidth = false)
                }
            }
        }
    }
}

// Company setup card: the whole card triggers onFill, the close icon triggers onHide.
@Composable
private fun CompanySetupCard(
    card: CompanySetupCard,
    onFill: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card parameter is the shared CompanySetupCard data type, which this composable shares
    // its name with. Kotlin keeps types and functions apart, so the call in VisitkaItem resolves
    // to this function.
    val colors = LocalGarderelColors.current

    // Only the top corners are rounded. The chain runs clip, background, clickable, padding, so
    // the whole yellow area, padding included, is tappable and calls onFill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = radiusM,
                    topEnd = radiusM,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp,
                ),
            )
            .background(colors.yellow_light)
            .clickable(onClick = onFill)
            .padding(
                start = spacingM,
                top = spacingXxs,
                end = spacingXs,
                bottom = spacingS,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = card.title,
            modifier = Modifier.weight(1f),
            color = colors.text_primary,
            style = GarderelType.caption,
        )
        // clickable comes before padding(5dp), so the touch target is the full 24dp while the
        // glyph fits in 14dp, and the clip rounds the ripple. As a nested clickable, a tap here
        // calls onHide, not onFill.
        Icon(
            painter = painterResource(resId(GarderelIcon.Close)),
            contentDescription = card.hideLabel,
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(radiusFull))
                .clickable(onClick = onHide)
                .padding(5.dp),
            tint = colors.text_secondary,
        )
    }
}

// Section title; when onClick is given the row becomes clickable and shows a chevron.
@Composable
private fun SectionHeader(
    title: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // With a null onClick the plain Modifier is used, so the header is neither clickable nor
    // focusable.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier
    }

    // The clip comes before the clickable, so the ripple has radiusS corners. The padding comes
    // after it, so the vertical padding lies inside the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusS))
            .then(clickableModifier)
            .padding(vertical = spacingXxs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colors.text_primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The chevron is shown only on clickable headers. It sits right after the title because
        // the row uses Arrangement.Start.
        if (onClick != null) {
            Icon(
                painter = painterResource(resId(GarderelIcon.ChevronRight)),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.text_secondary,
            )
        }
    }
}

/**
 * Public row with a logo, name, optional second line and optional trailing icon. The padding
 * follows clickable, so the whole padded row is tappable.
 */
@Composable
fun CompanyRow(
    company: CompanyResult,
    onClick: () -> Unit,
    trailingIcon: GarderelIcon? = null,
) {
    val colors = LocalGarderelColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = spacingM, vertical = spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GarderelRemoteImage(
            company.logoUrl,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(radiusM)),
        )
        Column(Modifier.weight(1f)) {
            Text(
                company.name,
                style = GarderelType.bodyLarge,
                color = colors.text_primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Secondary line: INN and city, whichever are present
            val sub = listOfNotNull(company.inn, company.city).joinToString(" · ")
            // The line is dropped when both inn and city are null, since the join then has nothing
            // to show. An INN with a null city shows the INN alone.
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = GarderelType.bodySmall,
                    color = colors.text_secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing icon is drawn only when given, tinted primary at 18dp.
        if (trailingIcon != null) {
            Icon(
                painterResource(trailingIcon.resId()),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.primary,
            )
        }
    }
}

/**
 * Fixed 210dp width for the horizontal contacts row. Inside the card content, the call with
 * (Contact, GarderelColors) resolves to the ColumnScope overload because its argument types match
 * that one.
 */
@Composable
internal fun HomeContactCard(contact: Contact, onClick: () -> Unit) {
    val colors = LocalGarderelColors.current
    GarderelCard(modifier = Modifier.width(210.dp).clickable(onClick = onClick)) {
        HomeContactCard(contact, colors)
    }
}

/**
 * Card body: a logo and company name row, an optional person line, and an exhibition row.
 */
@Composable
private fun ColumnScope.HomeContactCard(
    contact: Contact,
    colors: GarderelColors,
) {
    Column(
        modifier = Modifier.padding(spacingS),
        verticalArrangement = Arrangement.spacedBy(spacingXs),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GarderelRemoteImage(
                url = contact.companyLogoUrl,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(radiusM)),
            )
            Text(
                text = contact.companyName,
                style = GarderelType.bodyStrong,
                color = colors.text_primary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The person line appears only when contact.person is non-null.
        contact.person?.let { person ->
            Text(
                text = person.displayName,
                style = GarderelType.caption,
                color = colors.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(GarderelIcon.Exhibitions.resId()),
                contentDescription = null,
                tint = colors.text_secondary,
                modifier = Modifier.size(12.dp),
            )
            // A null exhibition name becomes empty text, so the row and its icon are always
            // present.
            Text(
                text = contact.exhibitionName.orEmpty(),
                style = GarderelType.caption,
                color = colors.text_secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Карточка ожидающего сбора контакта. По тапу — [onOpen]; отклонение подтверждается диалогом. */
@Composable
fun HomePendingContactCard(
    contact: Contact,
    labels: HomeLabels,
    offline: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // remember ties the dialog flag to this card in composition. In the feed, the "pending-id" key
    // keeps the flag with the same contact when the list reorders.
    var declineDialogVisible by remember { mutableStateOf(false) }
    // The whole card calls onOpen. The TextButtons are nested clickables, so their taps do not
    // reach it.
    GarderelCard(
        modifier = modifier.clickable(onClick = onOpen),
    ) {
        // This column takes the card's full width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(contact.companyName, style = GarderelType.bodyStrong, color = colors.text_primary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            contact.person?.let { person ->
                Text(
                    person.displayName,
                    style = GarderelType.caption,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    painterResource(GarderelIcon.Exhibitions.resId()),
                    null,
                    Modifier.size(12.dp),
                    tint = colors.text_secondary,
                )
                Text(
                    contact.exhibitionName.orEmpty(),
                    style = GarderelType.caption,
                    color = colors.text_secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(spacingXs)) {
                // Both actions are disabled while offline or busy. Tapping the card still calls
                // onOpen, because the clickable on GarderelCard has no such guard.
                TextButton(onClick = onConfirm, enabled = !offline && !busy) {
                    Text(labels.contactConfirm, style = GarderelType.bodyStrong, color = colors.primary)
                }
                // Decline only opens the dialog; onDecline runs after a second, confirming tap.
                TextButton(onClick = { declineDialogVisible = true }, enabled = !offline && !busy) {
                    Text(labels.contactDecline, style = GarderelType.bodyStrong, color = colors.text_secondary)
                }
            }
        }
    }
    // The dialog is composed outside the card and only while the flag is true. Confirm clears the
    // flag before calling onDecline, and dismiss only clears it, so both paths close the dialog.
    if (declineDialogVisible) {
        GarderelConfirmDialog(
            title = labels.contactDeclineTitle,
            message = labels.contactDeclineBody,
            confirmLabel = labels.contactDecline,
            dismissLabel = labels.cancel,
            destructive = true,
            onConfirm = {
                declineDialogVisible = false
                onDecline()
            },
            onDismiss = { declineDialogVisible = false },
        )
    }
}

// Card body for a pending contact: company header, then an offline hint or the confirm/decline buttons.
@Composable private fun ColumnScope.homePendingContactContent(isOffline: Boolean, labels: HomeLabels, colors: GarderelColors, contact: Contact, isSubmitting: Boolean, onConfirmPendingContact: () -> Unit, pendingState: MutableState<Boolean>) { Column(Modifier.padding(spacingS), verticalArrangement = Arrangement.spacedBy(spacingS)) { Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) { GarderelRemoteImage(url = contact.companyLogoUrl, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(radiusM))); Column(Modifier.weight(1f)) { Text(contact.companyName, style = GarderelType.bodyStrong, color = colors.text_primary, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(listOfNotNull(contact.exhibitionName, contact.person?.displayName).joinToString(" · "), style = GarderelType.caption, color = colors.text_secondary, maxLines = 1, overflow = TextOverflow.Ellipsis) } }; if (isOffline) { Text(labels.offlineHint, style = GarderelType.caption, color = colors.text_secondary) } else { Row(horizontalArrangement = Arrangement.spacedBy(spacingXs)) { GarderelPrimaryButton(labels.contactConfirm, onClick = onConfirmPendingContact, modifier = Modifier.weight(1f), size = GarderelButtonSize.Medium, enabled = !isSubmitting, loading = isSubmitting, fullWidth = true); GarderelOutlinedButton(labels.contactDecline, onClick = { writePendingState(pendingState, true) }, modifier = Modifier.weight(1f), size = GarderelButtonSize.Medium, enabled = !isSubmitting, fullWidth = true) } } } }

/**
 * Clears pendingState before running the callback, so a decline prompt driven by that flag is
 * closed by the time confirmation proceeds. crossinline lets the lambda be inlined while
 * forbidding a non-local return from it.
 */
private inline fun confirmPendingContact(crossinline onConfirmPendingContact: () -> Unit, pendingState: MutableState<Boolean>) {
   writePendingState(pendingState, false)
   onConfirmPendingContact()
}

/**
 * Reading value during composition subscribes the caller to later changes of pendingState.
 */
private fun readPendingState(pendingState: MutableState<Boolean>): Boolean { return pendingState.value }

/**
 * Writing value schedules recomposition of every reader of pendingState. The decline button in
 * homePendingContactContent sets it to true here.
 */
private fun writePendingState(pendingState: MutableState<Boolean>, value: Boolean) { pendingState.value = value }

/**
 * Offline notice: a QR icon aligned to the top beside the title and body, both supplied by the
 * caller from labels.
 */
@Composable
private fun OfflineModeCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // isBlurred = true is passed to the card. Nothing else here differs from the other
    // GarderelCard uses.
    GarderelCard(modifier = modifier, isBlurred = true) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingS),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                painter = painterResource(GarderelIcon.QrCode.resId()),
                contentDescription = null,
                tint = colors.primary,
                modifier = Modifier.size(22.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(SpacingXxs), horizontalAlignment = Alignment.Start) {
                Text(
                    text = title,
                    color = colors.text_primary,
                    style = GarderelType.bodyStrong,
                )
                Text(
                    text = body,
                    color = colors.text_secondary,
                    style = GarderelType.caption,
                )
            }
        }
    }
}

/**
 * Emits the sections in a fixed order: pending contacts, meeting banner, stands, recent contacts,
 * company card, skeleton, offline card, exhibitions. Each section appears only when its state
 * fields allow. Every item has a string key, so lazy state, such as the pager page, stays attached
 * when earlier sections appear or vanish.
 */
@Composable
private fun HomeFeed(
    state: HomeUiState,
    onOpenContact: (String) -> Unit,
    onOpenContacts: () -> Unit,
    onConfirmContact: (String) -> Unit,
    onDeclineContact: (String) -> Unit,
    onOpenStand: (String, Boolean) -> Unit,
    onOpenExhibitions: () -> Unit,
    onOpenExhibitionDetail: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenMaterials: (String) -> Unit,
    onEditOrganization: () -> Unit,
    onHideSetup: () -> Unit,
    onDownloadSpeechModel: () -> Unit,
) {
    val labels = state.labels
    // Content padding adds space only at the bottom. spacedBy(spacingM) separates every item,
    // including a header from its row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 0.dp, bottom = spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingM),
    ) {
        // Contacts awaiting your confirmation, listed first.
        if (state.pendingContacts.isNotEmpty()) {
            item(key = "pending-header") {
                SectionHeader(labels.contactsPendingTitle, modifier = Modifier.padding(horizontal = spacingM))
            }
            // The "pending-" prefix keeps contact ids from colliding with fixed keys such as
            // "visitka". Lazy lists require unique keys, so pendingContacts must not hold the same
            // id twice.
            items(state.pendingContacts, key = { "pending-${it.id}" }) { pending ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = spacingM),
                ) {
                    // busy is true only for the card whose id equals busyContactId, so the other
                    // cards stay enabled. offline disables the actions on all of them.
                    HomePendingContactCard(
                        contact = pending,
                        labels = labels,
                        offline = state.offline,
                        busy = state.busyContactId == pending.id,
                        onOpen = { onOpenContact(pending.id) },
                        onConfirm = { onConfirmContact(pending.id) },
                        onDecline = { onDeclineContact(pending.id) },
                    )
                }
            }
        }

        // Live processing banner.
        state.meetingBanner?.let { banner ->
            item(key = "meeting-banner") {
                // The action picks its target from contactId. A banner with contactId "c1" opens
                // contact c1, and a null contactId runs the speech model callback instead.
                MeetingBanner(
                    banner = banner,
                    onAction = {
                        val contactId = banner.contactId
                        if (contactId != null) onOpenContact(contactId) else onDownloadSpeechModel()
                    },
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
        }

        // My stands, one per pager page.
        if (state.stands.isNotEmpty()) {
            item(key = "stands-header") {
                SectionHeader(labels.standsTitle, modifier = Modifier.padding(horizontal = spacingM))
            }
            item(key = "stands-row") {
                // The pageCount lambda returns the current number of stands. The "stands-row" key
                // keeps this remembered pager state across feed changes.
                val standsPagerState = rememberPagerState(pageCount = { state.stands.size })
                val sc = LocalGarderelColors.current
                Column {
                    HorizontalPager(
                        state = standsPagerState,
                        contentPadding = PaddingValues(horizontal = spacingM),
                        pageSpacing = spacingS,
                    ) { page ->
                        StandPage(state, labels, onOpenStand, this, page)
                    }
                    // The indicator appears only with two or more stands; a single page shows no
                    // dots.
                    if (state.stands.size > 1) {
                        // Page indicator: the wide pill marks the current page.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = spacingXs),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Spacer(Modifier.weight(1f))
                            // One dot per stand sits between two weighted spacers that center the
                            // row. The current page gets a 16dp primary pill and the others 5dp
                            // border-colored dots. With 3 stands on page 1, the widths are 5, 16,
                            // 5.
                            repeat(state.stands.size) { i ->
                                val active = standsPagerState.currentPage == i
                                Box(
                                    modifier = Modifier
                                        .width(if (active) 16.dp else 5.dp)
                                        .height(5.dp)
                                        .clip(CircleShape)
                                        .background(if (active) sc.primary else sc.border),
                                )
                            }
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }

        // Recent contacts.
        if (state.recentContacts.isNotEmpty()) {
            item(key = "contacts-header") {
                // This header passes onClick, so it shows a chevron and opens the full contact
                // list.
                SectionHeader(
                    title = labels.contactsTitle,
                    onClick = onOpenContacts,
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
            item(key = "contacts-row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = spacingM),
                    horizontalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    // The key lambda maps each index to that contact's id, and ContactsItem
                    // supplies the content per index. This nested LazyRow has its own key space,
                    // so ids shared with the pending list do not clash.
                    items(state.recentContacts.size, key = { state.recentContacts[it].id }, itemContent = ContactsItem(state.recentContacts, onOpenContact))
                }
            }
        }

        // Company card.
        state.visitka?.let { visitka ->
            // Hidden while offline.
            if (!state.offline) {
                // The company card is emitted only when visitka is non-null and the app is online.
                // VisitkaItem passes the visitka id to both company callbacks.
                item(key = "visitka") {
                    VisitkaItem(state, visitka, labels, onOpenCompany, onOpenMaterials, onEditOrganization, onHideSetup, this)
                }
            }
        }

        // The skeleton shows only when nothing else fills that spot: exhibitions loading, none
        // loaded yet, no visitka, online. Loading with a visitka present shows no skeleton, and
        // neither does loading once exhibitions have arrived.
        if (state.exhibitionsLoading &&
            state.exhibitions.isEmpty() &&
            state.visitka == null &&
            !state.offline
        ) {
            item(key = "skeleton") { GarderelCardSkeleton(Modifier.padding(horizontal = spacingM)) }
        }

        // While offline, this card takes the place of the visitka and exhibitions sections, which
        // are both gated on !state.offline.
        if (state.offline) {
            item(key = "offline-card") {
                OfflineModeCard(
                    title = labels.offlineTitle,
                    body = labels.offlineBody,
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
        }

        // Exhibitions.
        if (state.exhibitions.isNotEmpty() && !state.offline) {
            // Needs a non-empty list and online. The header opens the full exhibitions list
            // through onOpenExhibitions.
            item(key = "exh-header") {
                SectionHeader(labels.exhibitionsTitle, onClick = onOpenExhibitions, modifier = Modifier.padding(horizontal = spacingM))
            }
            item(key = "exh-row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = spacingM),
                    horizontalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    // Keys are exhibition ids. ExhibitionItemContent returns a function that is
                    // called at once with this LazyItemScope and the item index.
                    items(state.exhibitions.size, key = { state.exhibitions[it].id }) { ExhibitionItemContent(state.exhibitions, labels, onOpenExhibitionDetail)(this, it) }
                }
            }
        }
    }
}
