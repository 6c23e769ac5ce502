package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.garderel.android.ui.components.EmptyListState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.PagedTabs
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.components.accentForSeed
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.chat.ChatSegment
import com.garderel.shared.chat.ThreadListItem
import com.garderel.shared.chat.ThreadsLabels
import com.garderel.shared.chat.ThreadsUiState
import com.garderel.shared.chat.ThreadsViewModel
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Binds ThreadsViewModel state and actions to the stateless ChatsContent, which receives only
 * plain values and callbacks.
 */
@Composable
fun ChatsScreen(onOpenThread: (ThreadListItem) -> Unit, vm: ThreadsViewModel = viewModel()) {
    // Collection follows the lifecycle, so state updates pause while the screen is below STARTED.
    val state by vm.viewState.collectAsStateWithLifecycle()
    ChatsContent(
        state = state,
        onOpenThread = onOpenThread,
        onSetSegment = vm::setSegment,
        onRetry = vm::refresh,
        onToggleFavorite = vm::toggleFavorite,
        onToggleMuted = vm::toggleMuted,
        onMoveToBroadcast = vm::moveToBroadcast,
        onMoveToInbox = vm::moveToInbox,
        onDismissActionError = vm::dismissActionError,
    )
}

@Composable
private fun ChatsContent(
    state: ThreadsUiState,
    onOpenThread: (ThreadListItem) -> Unit,
    onSetSegment: (ChatSegment) -> Unit,
    onRetry: () -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleMuted: (String) -> Unit,
    onMoveToBroadcast: (String) -> Unit,
    onMoveToInbox: (String) -> Unit,
    onDismissActionError: () -> Unit,
) {
    val labels = state.labels
    // Keep this list and segmentLabels in the same order: one tab index picks both the label and
    // the segment.
    val segments = listOf(ChatSegment.Messages, ChatSegment.Broadcasts, ChatSegment.Favorites)
    val segmentLabels = listOf(labels.segmentMessages, labels.segmentBroadcasts, labels.segmentFavorites)
    // A segment missing from the list gives an index of -1, so the tabs fall back to the first
    // one, Messages.
    val selectedIndex = segments.indexOf(state.segment).coerceAtLeast(0)
    Scaffold(
        topBar = { GarderelTopBar(labels.title) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The action error applies to the whole screen, not to one segment, so it sits above
            // the tabs and stays visible across tab switches.
            state.actionError?.let { message ->
                OperationErrorBar(
                    message = message,
                    dismissLabel = labels.dismiss,
                    onDismiss = onDismissActionError,
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
            PagedTabs(
                tabs = segmentLabels,
                selectedIndex = selectedIndex,
                onSelected = { onSetSegment(segments[it]) },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) { index ->
                val segment = segments[index]
                val threads = state.itemsFor(segment)
                val error = state.errorFor(segment)
                Box(modifier = Modifier.fillMaxSize()) {
                    when {
                        // The loader, the error and the empty state replace the list only while
                        // the segment has no threads. Threads already loaded stay visible during a
                        // reload or after a failed one. The order of these branches matters:
                        // loading wins over an error, and both win over "empty".
                        state.isLoadingFor(segment) && threads.isEmpty() -> GarderelLoader(Modifier.align(Alignment.Center))
                        error != null && threads.isEmpty() -> ErrorState(
                            message = error,
                            retryLabel = labels.retry,
                            onRetry = onRetry,
                            modifier = Modifier.align(Alignment.Center),
                        )
                        threads.isEmpty() -> EmptyListState(
                            text = labels.empty,
                            icon = GarderelIcon.Chat,
                            modifier = Modifier.align(Alignment.Center),
                        )
                        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Thread ids must be unique within a segment, because LazyColumn
                            // rejects duplicate keys. Keying by id also keeps each row's
                            // remembered menu state attached to the same thread when the list
                            // reorders.
                            items(threads, key = { it.id }) { item ->
                                ThreadRow(
                                    item = item,
                                    labels = labels,
                                    onClick = { onOpenThread(item) },
                                    onToggleFavorite = { onToggleFavorite(item.id) },
                                    onToggleMuted = { onToggleMuted(item.id) },
                                    onMoveToBroadcast = { onMoveToBroadcast(item.id) },
                                    onMoveToInbox = { onMoveToInbox(item.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One thread entry: a tap opens it, and a long press opens a menu unless the thread is the Support
 * thread. The unread count drives the bold title, the emphasized preview and time, and the badge.
 */
@Composable
internal fun ThreadRow(
    item: ThreadListItem,
    labels: ThreadsLabels,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleMuted: () -> Unit,
    onMoveToBroadcast: () -> Unit,
    onMoveToInbox: () -> Unit,
) {
    // Each row owns its own menu state. Only one long-pressed row opens its menu, and the state is
    // lost when the row leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    val colors = LocalGarderelColors.current
    val unread = item.unreadCount > 0
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onClick,
                    // The fixed Support thread has no long-press menu.
                    onLongClick = { if (!item.isSupport) menuOpen = true },
                )
                .padding(horizontal = spacingM, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThreadAvatar(item)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacingXxs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With fill = false the title only shrinks as far as it must to ellipsize. The
                    // mute and star icons then sit right after the text rather than at the row's
                    // end.
                    Text(
                        text = item.title,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.textPrimary,
                        fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = GarderelType.bodyLarge,
                    )
                    // Only the mute icon has a content description. The star, attachment and
                    // avatar images are left unannounced.
                    if (item.isMuted) {
                        Icon(
                            painter = painterResource(resId(GarderelIcon.NotificationOff)),
                            contentDescription = labels.notificationsMuted,
                            modifier = Modifier.size(spacingM),
                            tint = colors.textSecondary,
                        )
                    }
                    if (item.isFavorite) {
                        Icon(
                            painter = painterResource(resId(GarderelIcon.Star)),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colors.leadDeferred,
                        )
                    }
                }
                // Null or blank parts are dropped before joining. A name "A" with position "B"
                // gives "A · B", a name alone gives "A", and neither gives "".
                val personLine = listOfNotNull(
                    item.personName?.takeIf { it.isNotBlank() },
                    item.personPosition?.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // Without both parts the joined line is empty, so the row leaves the line out
                // instead of showing a blank caption.
                if (personLine.isNotBlank()) {
                    Text(
                        text = personLine,
                        color = colors.primary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = GarderelType.caption,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacingXxs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (item.hasAttachment) {
                        Icon(
                            painter = painterResource(resId(GarderelIcon.Attachment)),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (unread) colors.textPrimary else colors.textSecondary,
                        )
                    }
                    Text(
                        text = item.preview,
                        color = if (unread) colors.textPrimary else colors.textSecondary,
                        fontWeight = if (unread) FontWeight.Medium else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = GarderelType.body,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(top = 2.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = item.timeLabel,
                    color = if (unread) colors.primary else colors.textSecondary,
                    style = GarderelType.caption,
                )
                if (unread) {
                    // The 20dp minimum in both directions makes a single digit a circle. Longer
                    // counts such as "99+" widen it into a pill.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 20.dp)
                            .widthIn(min = 20.dp)
                            .clip(RoundedCornerShape(radiusFull))
                            .background(colors.primary)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString(),
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = GarderelType.captionStrong,
                        )
                    }
                }
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(if (item.isFavorite) labels.favoriteRemove else labels.favoriteAdd) },
                onClick = { menuOpen = false; onToggleFavorite() },
            )
            // The fixed Support thread only offers the favorite toggle.
            if (!item.isSupport) {
                DropdownMenuItem(
                    text = { Text(if (item.isMuted) labels.unmuteNotifications else labels.muteNotifications) },
                    onClick = { menuOpen = false; onToggleMuted() },
                )
                // One entry moves the thread in either direction, based on where it is now:
                // broadcast threads go to the inbox and the rest go to broadcasts.
                DropdownMenuItem(
                    text = { Text(if (item.isBroadcast) labels.moveToInbox else labels.moveToBroadcast) },
                    onClick = {
                        menuOpen = false
                        if (item.isBroadcast) onMoveToInbox() else onMoveToBroadcast()
                    },
                )
            }
        }
    }
}

/**
 * A 48dp company avatar or Support shield, with an optional 22dp person badge at the bottom end.
 */
@Composable
private fun ThreadAvatar(item: ThreadListItem) {
    val colors = LocalGarderelColors.current
    // Company logo, or the brand shield for the Support thread. The responsible person's
    // photo then overlays the company avatar's lower-right corner.
    val brand = if (item.isSupport) GarderelAccent.Blue.pair() else accentForSeed(item.title).pair()
    val shape = RoundedCornerShape(14.dp)
    // The outer box is 4dp larger than the 48dp avatar. This leaves room for the 22dp person badge
    // to overhang the lower-right corner.
    Box(modifier = Modifier.size(52.dp)) {
        Box(
            modifier = Modifier.size(48.dp).clip(shape).background(brand.tint),
            contentAlignment = Alignment.Center,
        ) {
            if (item.isSupport) {
                Icon(
                    painter = painterResource(resId(GarderelIcon.ShieldCheck)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.primary,
                )
            } else {
                GarderelRemoteImage(
                    url = item.logoUrl,
                    modifier = Modifier.fillMaxSize().clip(shape),
                )
            }
        }
        if (item.hasResponsible) {
            // Round badge with a background-colored ring around the responsible person's photo.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(colors.background)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(colors.secondary),
                contentAlignment = Alignment.Center,
            ) {
                // The secondary fill behind the photo shows wherever the image draws nothing. The
                // outer background-colored layer shows only in the 2dp padding, which forms the
                // ring.
                GarderelRemoteImage(
                    url = item.personAvatarUrl,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                )
            }
        }
    }
}
