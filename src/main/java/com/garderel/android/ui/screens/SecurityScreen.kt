/*
 * Renders a change-password form from the view model's state and sends every field edit, submit
 * and error dismissal back to that view model. SecurityScreen collects the state, owns the
 * snackbar host and watches for completion. When the state reports the change as done, it shows
 * the success label in a snackbar and then calls onBack. SecurityContent holds no state of its own
 * and draws everything from the state and callbacks it is given.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.profile.ChangePasswordUiState
import com.garderel.shared.profile.ChangePasswordViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

@Composable
fun SecurityScreen(
    onBack: () -> Unit,
    vm: ChangePasswordViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, and each
    // new state it delivers recomposes the screen.
    val state by vm.viewState.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions, so the effect below and the Scaffold share
    // the same snackbar.
    val snackbarHostState = remember { SnackbarHostState() }

    // Once the password change is done, show the success message and then leave the screen.
    LaunchedEffect(state.isDone) {
        // The effect also runs on first composition with isDone false, hence the check.
        // showSnackbar suspends until the message is dismissed or times out, so onBack runs only
        // after it. If isDone changes again meanwhile, the coroutine is cancelled and onBack is
        // skipped.
        if (state.isDone) {
            snackbarHostState.showSnackbar(state.labels.success)
            onBack()
        }
    }

    // Method references on the view model become the callbacks, so the content composable never
    // touches the view model directly.
    SecurityContent(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onCurrentChange = vm::onCurrentChange,
        onNewChange = vm::onNewChange,
        onConfirmChange = vm::onConfirmChange,
        onSubmit = vm::submit,
        onDismissError = vm::dismissError,
    )
}

@Composable
private fun SecurityContent(
    state: ChangePasswordUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onCurrentChange: (String) -> Unit,
    onNewChange: (String) -> Unit,
    onConfirmChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismissError: () -> Unit,
) {
    // All visible text comes from the state's labels, so the view model supplies the wording.
    val labels = state.labels
    Scaffold(
        topBar = { GarderelTopBar(title = labels.title, onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = LocalGarderelColors.current.background,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = SpacingScreenHorizontal),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            GarderelCard(Modifier, true) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // All three fields are disabled while a submit is in flight, so values cannot
                    // change mid-request. Each field shows its own error from the form state.
                    GarderelTextField(
                        value = state.form.current.value,
                        onValueChange = onCurrentChange,
                        label = labels.currentPasswordHint,
                        error = state.form.current.error,
                        enabled = !state.isSubmitting,
                        isPassword = true,
                    )
                    GarderelTextField(
                        value = state.form.newPassword.value,
                        onValueChange = onNewChange,
                        label = labels.newPasswordHint,
                        error = state.form.newPassword.error,
                        enabled = !state.isSubmitting,
                        isPassword = true,
                    )
                    GarderelTextField(
                        value = state.form.confirm.value,
                        onValueChange = onConfirmChange,
                        label = labels.confirmPasswordHint,
                        error = state.form.confirm.error,
                        enabled = !state.isSubmitting,
                        isPassword = true,
                    )
                }
            }
            // The error bar appears only when operationError is non-null. Dismissing it calls the
            // view model's dismissError.
            state.operationError?.let {
                OperationErrorBar(it, labels.dismiss, onDismissError)
            }
            // Enabling follows the state's canSubmit rather than a check made here. loading is
            // driven by the same isSubmitting flag that disables the fields.
            GarderelPrimaryButton(
                text = labels.submit,
                onClick = onSubmit,
                enabled = state.canSubmit,
                loading = state.isSubmitting,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
