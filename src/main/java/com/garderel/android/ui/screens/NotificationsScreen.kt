/*
 * Shows the notification inbox from one view state collected from NotificationsViewModel, choosing
 * a loading skeleton, an error with retry, an empty placeholder or a lazy list of rows, in that
 * order of priority. The screen holds no state of its own: user actions go back to the view model
 * as markAllRead, retry, markRead and loadMore, and the screen redraws from whatever state it
 * emits next. NotificationRow turns each item's kind into an accent colour pair and uses the
 * item's read flag to choose the row background, the title weight and an unread dot.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelListSkeleton
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.accentForSeed
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.notifications.NotificationItem
import com.garderel.shared.notifications.NotificationKind
import com.garderel.shared.notifications.NotificationsViewModel

@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenDeeplink: (String) -> Unit,
    vm: NotificationsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // emitted while the screen is in the background is picked up when it returns.
    val state by vm.viewState.collectAsStateWithLifecycle()
    val labels = state.labels

    GarderelScaffold(
        title = labels.title,
        onBack = onBack,
        actions = {
            if (state.unreadCount > 0) {
                // The action shows only while unreadCount is above zero, so the button vanishes
                // once the view model reports zero unread after markAllRead.
                TextButton(onClick = vm::markAllRead) {
                    Text(labels.markAllRead, style = GarderelType.calloutStrong)
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Branch order sets priority: loading hides any error, and an error hides an empty or
            // filled list.
            when {
                state.isLoading -> GarderelListSkeleton(modifier = Modifier.fillMaxSize())
                // The !! cannot fail here, because this branch is reached only after the null
                // check in its own condition.
                state.error != null -> ErrorState(
                    message = state.error!!,
                    retryLabel = labels.retry,
                    onRetry = vm::retry,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The empty placeholder appears only when nothing is loading and there is no
                // error.
                state.items.isEmpty() -> EmptyState(
                    title = labels.empty,
                    subtitle = labels.emptyHint,
                    icon = GarderelIcon.Notification,
                    accent = GarderelAccent.Purple,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = spacingM),
                ) {
                    // The fixed keys "subtitle" and "load-more" share one key space with the item
                    // ids, and LazyColumn keys must be unique across the whole list.
                    item(key = "subtitle") {
                        Text(
                            labels.subtitle,
                            modifier = Modifier.padding(horizontal = spacingM, vertical = spacingS),
                            color = LocalGarderelColors.current.text_secondary,
                            style = GarderelType.body,
                        )
                    }
                    // Keying rows by item id keeps each row's identity when the list is refreshed
                    // or extended by loadMore. On a tap, markRead runs first; the deeplink is
                    // opened only if it is non-null, so a row without one is just marked read.
                    items(state.items, key = { it.id }) { item ->
                        NotificationRow(
                            item = item,
                            onClick = {
                                vm.markRead(item.id)
                                item.deeplink?.let(onOpenDeeplink)
                            },
                        )
                    }
                    // The footer exists only while hasMore is true, so it disappears after the
                    // last page.
                    if (state.hasMore) {
                        item(key = "load-more") {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(spacingM),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The button is disabled while loadingMore is true, so repeated
                                // taps cannot start another page request while one is still in
                                // flight.
                                GarderelOutlinedButton(
                                    labels.loadMore,
                                    onClick = vm::loadMore,
                                    enabled = !state.loadingMore,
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
}

@Composable
private fun NotificationRow(
    item: NotificationItem,
    onClick: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    // This when is used as an expression and has no else branch, so every NotificationKind must be
    // listed here. pair() then turns the chosen accent into the tint and fg colours used below.
    val accent = when (item.kind) {
        NotificationKind.ContactPending -> GarderelAccent.Amber
        NotificationKind.ContactConfirmed,
        NotificationKind.AccessGranted,
        -> GarderelAccent.Green
        NotificationKind.Message -> GarderelAccent.Blue
        NotificationKind.MeetingReady -> GarderelAccent.Purple
        NotificationKind.MeetingFailed,
        NotificationKind.AccessRejected,
        -> GarderelAccent.Red
        // System notifications have no fixed colour; their accent is picked from the item id
        // instead.
        NotificationKind.System -> accentForSeed(item.id)
    }.pair()
    // clickable sits before padding, so the padded area is part of the tap target too. Unread rows
    // get the accent tint at 0.42 alpha, and read rows fall back to the theme background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (item.isRead) MaterialTheme.colorScheme.background
                else accent.tint.copy(alpha = 0.42f),
            )
            .padding(horizontal = spacingM, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.Top,
    ) {
        // A 44dp circle filled with the full accent tint sits behind a 21dp icon drawn in the
        // matching foreground colour.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(accent.tint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(item.icon.resId()),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = accent.fg,
            )
        }
        // weight(1f) gives the text column all the width left between the avatar and the optional
        // chevron.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                // The title takes up the row's spare width so the unread dot stays pinned at the
                // right. Unread titles are Bold and read ones SemiBold, and long titles are cut to
                // two lines with an ellipsis.
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    color = colors.text_primary,
                    style = GarderelType.bodyLarge,
                    fontWeight = if (item.isRead) FontWeight.SemiBold else FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The 8dp dot in the primary colour is drawn only for unread items, together with
                // the tinted background.
                if (!item.isRead) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(colors.primary),
                    )
                }
            }
            // The body is cut to three lines, so long messages keep rows compact.
            Text(
                item.body,
                color = colors.text_secondary,
                style = GarderelType.body,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                item.timeLabel,
                color = colors.text_secondary,
                style = GarderelType.caption,
            )
        }
        // The chevron appears only when the row has a deeplink to open. Its 12dp top padding moves
        // it down from the top of the row, since the row aligns its children to the top.
        if (item.deeplink != null) {
            Icon(
                painter = painterResource(GarderelIcon.ChevronRight.resId()),
                contentDescription = null,
                modifier = Modifier.padding(top = 12.dp).size(18.dp),
                tint = colors.text_secondary,
            )
        }
    }
}
