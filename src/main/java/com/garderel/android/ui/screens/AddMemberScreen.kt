/*
 * Renders the screen for adding a team member and turns its view-model state into UI and one-time
 * side effects. AddMemberScreen collects AddMemberUiState and runs three effects: it opens a share
 * chooser for a new signup link, shows an invite snackbar, and shows a completion snackbar before
 * navigating away. It also forwards every user action to the view model as a method reference. The
 * composables below it only read state and call callbacks back up. The one local state is the
 * manual card's expanded flag. Every input and action button is disabled while state.isBusy is
 * true.
 */
package com.garderel.android.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.team.AddMemberUiState
import com.garderel.shared.team.AddMemberViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

/**
 * Create-Member screen: two onboarding paths (email an invite, manual account
 * creation) plus a shareable member signup link. [AddMemberViewModel] drives
 * all of them.
 */
@Composable
fun AddMemberScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    vm: AddMemberViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the effects below do not fire for
    // a screen in the background.
    val state by vm.viewState.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; the two snackbar effects and the
    // Scaffold's SnackbarHost must share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Share sheet on a new signup link (system chooser).
    LaunchedEffect(state.shareUrl) {
        // A null shareUrl means there is no pending link. The effect restarts only when the value
        // changes, so an identical URL reruns it only if shareUrl holds some other value, such as
        // null, in between.
        state.shareUrl?.let { url ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            // A null chooser title leaves the title to the system. consumeShareUrl is called only
            // after the chooser is launched.
            context.startActivity(Intent.createChooser(intent, null))
            vm.consumeShareUrl()
        }
    }
    // "Invitation sent" toast for the invite-by-email path, shown without
    // leaving the screen.
    LaunchedEffect(state.inviteSentToast) {
        // A null toast means nothing to show. Each distinct message string restarts this effect.
        state.inviteSentToast?.let { toast ->
            // Consumed once shown: clearing it first changes this effect's key and cancels the snackbar.
            snackbarHostState.showSnackbar(toast)
            vm.consumeInviteSentToast()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so onDone runs only
    // after the created toast has been shown. If isDone changes before then, the effect is
    // cancelled and onDone is never called.
    LaunchedEffect(state.isDone) {
        if (state.isDone) {
            snackbarHostState.showSnackbar(state.labels.createdToast)
            onDone()
        }
    }

    // Handlers are passed as bound references to the view model, so AddMemberContent and the cards
    // below it hold no screen state of their own.
    AddMemberContent(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onInviteEmailChange = vm::onInviteEmailChange,
        onSendInvite = vm::sendInvite,
        onCreateLink = vm::createLink,
        onEmailChange = vm::onEmailChange,
        onPasswordChange = vm::onPasswordChange,
        onConfirmChange = vm::onConfirmChange,
        onCreateMember = vm::createMember,
        onDismissError = vm::dismissError,
    )
}

/**
 * Lays out the screen as a scrolling column under a top bar, with the error bar first, then the
 * invite card, then the manual card.
 */
@Composable
private fun AddMemberContent(
    state: AddMemberUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onInviteEmailChange: (String) -> Unit,
    onSendInvite: () -> Unit,
    onCreateLink: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmChange: (String) -> Unit,
    onCreateMember: () -> Unit,
    onDismissError: () -> Unit,
) {
    val labels = state.labels
    // Modifier order matters here. The Scaffold insets are applied outside the scroll so the bars
    // stay fixed. imePadding comes after verticalScroll so the keyboard's height is added inside
    // the scrolled content, letting the lower fields scroll above it.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { GarderelTopBar(title = labels.title, onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = SpacingScreenHorizontal),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With spacedBy(12.dp), this 4dp spacer gives 4 + 12 = 16dp above the first visible
            // item.
            Spacer(Modifier.height(4.dp))
            // Shown only while operationError is non-null; its dismiss action routes to the view
            // model's dismissError.
            state.operationError?.let { OperationErrorBar(it, labels.dismiss, onDismissError) }

            // The invite card always comes first, whether or not the error bar is shown.
            InviteCard(
                state = state,
                onInviteEmailChange = onInviteEmailChange,
                onSendInvite = onSendInvite,
                onCreateLink = onCreateLink,
            )
            // The manual card keeps its own expanded flag, which starts collapsed.
            ManualCard(
                state = state,
                onEmailChange = onEmailChange,
                onPasswordChange = onPasswordChange,
                onConfirmChange = onConfirmChange,
                onCreateMember = onCreateMember,
            )
            // This spacer plus the 12dp column spacing leaves 20dp below the last card.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Invite-by-email + signup-link paths, permanently expanded. */
@Composable
private fun InviteCard(
    state: AddMemberUiState,
    onInviteEmailChange: (String) -> Unit,
    onSendInvite: () -> Unit,
    onCreateLink: () -> Unit,
) {
    // The labels come from the UI state rather than from Android resources, so all text on this
    // card follows the view model.
    val labels = state.labels
    GarderelCard(Modifier, true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(labels.inviteTitle, style = MaterialTheme.typography.titleSmall)
            Text(
                labels.inviteByEmailHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Bound to the separate inviteEmail field, not to form.email, so the invite address
            // and the manual-creation address are edited independently.
            AddMemberField(
                value = state.inviteEmail.value,
                error = state.inviteEmail.error,
                hint = labels.emailHint,
                enabled = !state.isBusy,
                keyboardType = KeyboardType.Email,
                onChange = onInviteEmailChange,
            )
            // Enabled only when canSendInvite is true and nothing is busy; the spinner follows
            // isSendingInvite alone.
            GarderelPrimaryButton(
                text = labels.sendInvite,
                onClick = onSendInvite,
                enabled = state.canSendInvite && !state.isBusy,
                loading = state.isSendingInvite,
                icon = GarderelIcon.Email,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )

            // "Or" divider between the invite and the signup-link paths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The two dividers share the remaining width equally through weight(1f), which
                // keeps the "or" label centred.
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    labels.orDivider,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }

            // Gated only by isBusy, so a signup link can be created whether or not the invite
            // email is filled in or valid.
            GarderelOutlinedButton(
                text = labels.createLink,
                onClick = onCreateLink,
                enabled = !state.isBusy,
                icon = GarderelIcon.Link,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )
            // The link hint sits below the button it describes.
            Text(
                labels.linkHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The collapsible manual-creation (email + password) card. */
@Composable
private fun ManualCard(
    state: AddMemberUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmChange: (String) -> Unit,
    onCreateMember: () -> Unit,
) {
    val labels = state.labels
    // remember, not rememberSaveable, is used here, so the card returns to collapsed after
    // configuration changes or when it leaves composition. The typed values live in the view-model
    // state and are kept.
    var expanded by remember { mutableStateOf(false) }
    GarderelCard(Modifier, true) {
        // The whole header row toggles the card, not just the chevron.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(labels.manualTitle, style = MaterialTheme.typography.titleSmall)
                Text(
                    labels.manualHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron turns 180 degrees while the card is expanded. Its null
            // contentDescription leaves it unannounced by accessibility services.
            Icon(
                painter = painterResource(GarderelIcon.ChevronDown.resId()),
                contentDescription = null,
                modifier = Modifier.rotate(if (expanded) 180f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The fields are composed only while the card is expanded. Collapsing it keeps their
        // values, because they are read from state.form.
        if (expanded) {
            Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The same email hint label is reused here as on the invite field.
                AddMemberField(
                    value = state.form.email.value,
                    error = state.form.email.error,
                    hint = labels.emailHint,
                    enabled = !state.isBusy,
                    keyboardType = KeyboardType.Email,
                    onChange = onEmailChange,
                )
                // secure masks the input through GarderelTextField's isPassword, and the password
                // keyboard type is set as well.
                AddMemberField(
                    value = state.form.password.value,
                    error = state.form.password.error,
                    hint = labels.passwordHint,
                    enabled = !state.isBusy,
                    keyboardType = KeyboardType.Password,
                    onChange = onPasswordChange,
                    secure = true,
                )
                // Confirmation is a separate form field with its own error slot.
                AddMemberField(
                    value = state.form.confirm.value,
                    error = state.form.confirm.error,
                    hint = labels.confirmPasswordHint,
                    enabled = !state.isBusy,
                    keyboardType = KeyboardType.Password,
                    onChange = onConfirmChange,
                    secure = true,
                )

                // Enabled only when canSubmitForm is true and nothing is busy; the spinner follows
                // isCreating.
                GarderelPrimaryButton(
                    text = labels.createAction,
                    onClick = onCreateMember,
                    enabled = state.canSubmitForm && !state.isBusy,
                    loading = state.isCreating,
                    size = GarderelButtonSize.Large,
                    fullWidth = true,
                )
            }
        }
    }
}

/**
 * A thin adapter over GarderelTextField that passes hint as the label and secure as isPassword,
 * with secure defaulting to false for plain fields.
 */
@Composable
private fun AddMemberField(
    value: String,
    error: String?,
    hint: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    onChange: (String) -> Unit,
    secure: Boolean = false,
) = GarderelTextField(
    value = value,
    onValueChange = onChange,
    label = hint,
    error = error,
    enabled = enabled,
    isPassword = secure,
    keyboardType = keyboardType,
)
