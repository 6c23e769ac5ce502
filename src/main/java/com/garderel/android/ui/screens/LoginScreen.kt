/*
 * Renders the sign-in form and connects it to a LoginViewModel. LoginScreen collects the view
 * model's state and passes it to a stateless LoginContent, along with remembered method
 * references. LoginContent draws the fields, an optional error bar, the submit button and two
 * navigation links. Edits and taps go back through those callbacks, and each new state the view
 * model publishes recomposes the form. Navigation to registration and password reset is left to
 * the caller.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.AuthScaffold
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.shared.auth.LoginUiState
import com.garderel.shared.auth.LoginViewModel

@Composable
fun LoginScreen(
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit = {},
    vm: LoginViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // keep consuming state updates.
    val state by vm.viewState.collectAsStateWithLifecycle()
    // Keyed on vm, each reference stays the same object across recompositions and is recreated
    // only when a different view model is supplied.
    val onEmailChange = remember(vm) { vm::onEmailChange }
    val onPasswordChange = remember(vm) { vm::onPasswordChange }
    val onLogin = remember(vm) { vm::login }
    val onDismissError = remember(vm) { vm::dismissError }
    LoginContent(
        state = state,
        onRegister = onRegister,
        onForgotPassword = onForgotPassword,
        onEmailChange = onEmailChange,
        onPasswordChange = onPasswordChange,
        onLogin = onLogin,
        onDismissError = onDismissError,
    )
}

@Composable
private fun LoginContent(
    state: LoginUiState,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onDismissError: () -> Unit,
) {
    val labels = state.labels
    AuthScaffold(title = labels.title, tagline = labels.tagline) {
        // Both fields are disabled while isSubmitting, so the credentials cannot be edited while a
        // login is in flight.
        GarderelTextField(
            value = state.email.value,
            onValueChange = onEmailChange,
            label = labels.emailHint,
            error = state.email.error,
            enabled = !state.isSubmitting,
            keyboardType = KeyboardType.Email,
        )
        GarderelTextField(
            value = state.password.value,
            onValueChange = onPasswordChange,
            label = labels.passwordHint,
            error = state.password.error,
            enabled = !state.isSubmitting,
            isPassword = true,
        )
        // The error bar appears only while state.error is non-null, and dismissing it is handled
        // by the view model.
        state.error?.let { OperationErrorBar(it, labels.dismiss, onDismissError) }
        // Whether submission is allowed comes entirely from state.canSubmit; this screen adds no
        // checks of its own.
        GarderelPrimaryButton(
            text = labels.signIn,
            onClick = onLogin,
            enabled = state.canSubmit,
            loading = state.isSubmitting,
            size = GarderelButtonSize.Large,
            fullWidth = true,
        )
        TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth()) {
            Text(labels.forgotPassword)
        }
        TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
            // Both labels share one button, joined by a single space.
            Text("${labels.noAccount} ${labels.signUp}")
        }
    }
}
