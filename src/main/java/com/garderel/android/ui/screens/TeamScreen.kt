/*
 * Shows a team's members and lets the user change member roles and deactivate or reactivate
 * members. TeamScreen collects the view model's state and passes it, along with method references
 * to the view model, into the stateless TeamContent. TeamContent shows a loader, an error with
 * retry, or the member list, depending on the content state. Role changes from a row's menu go
 * straight to setRole. Deactivation and reactivation only call requestRemoval; the confirm dialog
 * appears whenever the state holds a pendingRemoval, and its buttons call back into the view
 * model.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garderel.android.ui.components.EmptyListState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.shared.core.Content
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.org.OrgRole
import com.garderel.shared.org.TeamMember
import com.garderel.shared.team.TeamLabels
import com.garderel.shared.team.TeamUiState
import com.garderel.shared.team.TeamViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

@Composable
fun TeamScreen(
    onBack: () -> Unit,
    onAddMember: () -> Unit,
    vm: TeamViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates are not gathered while the screen is in the background.
    val state by vm.viewState.collectAsStateWithLifecycle()
    // TeamContent receives only state and callbacks, so nothing below this point depends on the
    // view model type.
    TeamContent(
        state = state,
        onBack = onBack,
        onAddMember = onAddMember,
        onRetry = vm::load,
        onSetRole = vm::setRole,
        onRequestRemoval = vm::requestRemoval,
        onConfirmRemoval = vm::confirmRemoval,
        onDismissRemoval = vm::dismissRemoval,
        onDismissError = vm::dismissError,
    )
}

@Composable
private fun TeamContent(
    state: TeamUiState,
    onBack: () -> Unit,
    onAddMember: () -> Unit,
    onRetry: () -> Unit,
    onSetRole: (String, OrgRole) -> Unit,
    onRequestRemoval: (TeamMember) -> Unit,
    onConfirmRemoval: () -> Unit,
    onDismissRemoval: () -> Unit,
    onDismissError: () -> Unit,
) {
    // All visible text comes from the shared state's labels, not from Android string resources.
    val labels = state.labels
    GarderelScaffold(
        title = labels.title,
        onBack = onBack,
        actions = {
            IconButton(onClick = onAddMember) {
                Icon(
                    painterResource(GarderelIcon.Add.resId()), labels.addTitle,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        },
    ) { innerPadding ->
        Box(Modifier
            .fillMaxSize()
            .padding(innerPadding)) {
            // Loading and Failed are centered in the padded box. The Ready branch ignores its own
            // value and builds the list from the state's members.
            when (val content = state.content) {
                is Content.Loading -> GarderelLoader(Modifier.align(Alignment.Center))
                is Content.Failed -> ErrorState(
                    message = content.error,
                    retryLabel = labels.retry,
                    onRetry = onRetry,
                    modifier = Modifier.align(Alignment.Center),
                )

                is Content.Ready -> TeamList(state, onSetRole, onRequestRemoval, onDismissError)
            }
        }
    }

    // The dialog is placed outside the scaffold, so it shows whenever pendingRemoval is set,
    // whatever the content state. The member's current isActive value picks the direction. An
    // active member gets the remove wording, destructive styling and a lock icon. An inactive
    // member gets the reactivate wording and a check icon. Both directions use the same confirm
    // callback.
    state.pendingRemoval?.let { member ->
        val removing = member.isActive
        // A null removeConfirmMessage shows as an empty message instead of failing.
        GarderelConfirmDialog(
            title = if (removing) labels.removeAction else labels.reactivateAction,
            message = state.removeConfirmMessage.orEmpty(),
            confirmLabel = if (removing) labels.removeAction else labels.reactivateAction,
            dismissLabel = labels.cancel,
            onConfirm = onConfirmRemoval,
            onDismiss = onDismissRemoval,
            destructive = removing,
            icon = if (removing) GarderelIcon.Lock else GarderelIcon.CheckCircle,
        )
    }
}

@Composable
private fun TeamList(
    state: TeamUiState,
    onSetRole: (String, OrgRole) -> Unit,
    onRequestRemoval: (TeamMember) -> Unit,
    onDismissError: () -> Unit,
) {
    val labels = state.labels
    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = SpacingScreenHorizontal),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // spacedBy only inserts gaps between items, so this spacer adds the 8dp above the first
        // item.
        item(key = "top-spacer") { Spacer(Modifier.height(8.dp)) }
        // The error bar is its own keyed item and exists only while operationError is non-null.
        // Dismissing it goes through onDismissError.
        state.operationError?.let { message ->
            item(key = "operation-error") {
                OperationErrorBar(message, labels.dismiss, onDismissError)
            }
        }
        // The empty-state item is added only for an empty list. The items call below then
        // contributes no rows.
        if (state.members.isEmpty()) {
            item(key = "empty") {
                EmptyListState(labels.empty, icon = GarderelIcon.Users)
            }
        }
        // Rows are keyed by member id, so each row's remembered menu state stays with the same
        // member if the list changes. While isOperating is true, every row's menu button is
        // disabled.
        items(state.members, key = { it.id }) { member ->
            MemberRow(member, labels, enabled = !state.isOperating, onSetRole, onRequestRemoval)
        }
    }
}

@Composable
private fun MemberRow(
    member: TeamMember,
    labels: TeamLabels,
    enabled: Boolean,
    onSetRole: (String, OrgRole) -> Unit,
    onRequestRemoval: (TeamMember) -> Unit,
) {
    // Each row has its own menuOpen flag, so opening one member's menu does not affect any other
    // row.
    var menuOpen by remember { mutableStateOf(false) }
    GarderelCard {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(member.avatarUrl)
            // weight(1f) gives the text column all leftover width and keeps the menu button at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(member.displayName, style = MaterialTheme.typography.bodyLarge)
                val roleText = labels.roleLabel(member.role)
                // The secondary line drops null parts and joins the rest with a dot. For example,
                // role text R, no position and an active member give "R". Role R, position P and
                // an inactive member give "R · P · " followed by the inactive label.
                val meta = listOfNotNull(roleText, member.position, labels.inactive.takeIf { !member.isActive })
                    .joinToString(" · ")
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The overflow button is drawn only when the member allows at least one action, so
            // rows with no permitted actions have no menu.
            if (member.canChangeRole || member.canToggleActive) {
                Box {
                    IconButton(onClick = { menuOpen = true }, enabled = enabled) {
                        Icon(
                            painterResource(GarderelIcon.MoreHorizontal.resId()),
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (member.canChangeRole) {
                            // Only the role that differs from the current one is offered. A member
                            // whose role is neither ADMIN nor MEMBER would see both options.
                            if (member.role != OrgRole.ADMIN) {
                                DropdownMenuItem(text = { Text(labels.makeAdmin) }, onClick = {
                                    menuOpen = false; onSetRole(member.id, OrgRole.ADMIN)
                                })
                            }
                            if (member.role != OrgRole.MEMBER) {
                                DropdownMenuItem(text = { Text(labels.makeMember) }, onClick = {
                                    menuOpen = false; onSetRole(member.id, OrgRole.MEMBER)
                                })
                            }
                        }
                        if (member.canToggleActive) {
                            // This item only requests the change; the state change waits for the
                            // confirm dialog. The menu is closed before the callback runs.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (member.isActive) labels.removeAction else labels.reactivateAction,
                                        color = if (member.isActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    )
                                },
                                onClick = { menuOpen = false; onRequestRemoval(member) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MemberAvatar(url: String?, size: Int = 40) {
    // A non-null URL is loaded asynchronously by Coil, cropped to fill the square and clipped to a
    // circle.
    if (url != null) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Placeholder profile icon when no avatar is available
        Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
            // The icon is three quarters of the box, using integer division. The default 40 gives
            // 30dp, and a size of 30 gives 22dp.
            Icon(
                painterResource(GarderelIcon.Profile.resId()),
                null,
                Modifier.size((size * 3 / 4).dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
