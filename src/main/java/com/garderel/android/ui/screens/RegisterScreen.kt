/*
 * Registration form. RegisterScreen collects the view model's state flow and passes it, together
 * with method references on the model, to the stateless RegisterContent, which draws five input
 * fields, an optional error bar, a submit button and a back link. Each keystroke goes to the
 * model, and the screen only shows the state the model emits back, so the model is the single
 * owner of the form data. While a submission is running, every field is disabled.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.AuthScaffold
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.shared.auth.RegisterUiState
import com.garderel.shared.auth.RegisterViewModel

@Composable
fun RegisterScreen(onBack: () -> Unit, model: RegisterViewModel = viewModel()) {
    // The delegated property makes each new emitted state trigger recomposition, and collection
    // pauses while the lifecycle is below STARTED.
    val state by model.viewState.collectAsStateWithLifecycle()
    RegisterContent(
        state = state,
        onBack = onBack,
        onEmailChange = model::onEmailChange,
        onPasswordChange = model::onPasswordChange,
        onConfirmPasswordChange = model::onConfirmPasswordChange,
        onOrganizationNameChange = model::onOrganizationNameChange,
        onInnChange = model::onInnChange,
        onRegister = model::register,
        onDismissError = model::dismissError
    )
}

/**
 * This composable reads only its parameters and holds no state, so every visible value and every
 * action comes from RegisterScreen.
 */
@Composable
private fun RegisterContent(
    state: RegisterUiState,
    onBack: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onOrganizationNameChange: (String) -> Unit,
    onInnChange: (String) -> Unit,
    onRegister: () -> Unit,
    onDismissError: () -> Unit
) {
    val labels = state.labels
    AuthScaffold(labels.title, null) {
        // Each field shows the value and error from its own entry in the state, and is disabled
        // while isSubmitting so input cannot change during a request.
        GarderelTextField(
            value = state.email.value,
            onValueChange = onEmailChange,
            label = labels.emailHint,
            error = state.email.error,
            enabled = !state.isSubmitting,
            keyboardType = KeyboardType.Email
        )
        GarderelTextField(
            value = state.password.value,
            onValueChange = onPasswordChange,
            label = labels.passwordHint,
            error = state.password.error,
            enabled = !state.isSubmitting,
            isPassword = true
        )
        GarderelTextField(
            value = state.confirmPassword.value,
            onValueChange = onConfirmPasswordChange,
            label = labels.confirmPasswordHint,
            error = state.confirmPassword.error,
            enabled = !state.isSubmitting,
            isPassword = true
        )
        GarderelTextField(
            value = state.organizationName.value,
            onValueChange = onOrganizationNameChange,
            label = labels.organizationNameHint,
            error = state.organizationName.error,
            enabled = !state.isSubmitting
        )
        GarderelTextField(
            value = state.inn.value,
            onValueChange = onInnChange,
            label = labels.innHint,
            error = state.inn.error,
            enabled = !state.isSubmitting,
            keyboardType = KeyboardType.Number
        )
        // The bar is composed only while state.error is non-null, and its dismiss action goes to
        // the model.
        state.error?.let { OperationErrorBar(it, labels.dismiss, onDismissError) }
        // Whether the button is enabled comes from state.canSubmit, not from a check here, and the
        // spinner follows isSubmitting.
        GarderelPrimaryButton(
            text = labels.signUp,
            onClick = onRegister,
            enabled = state.canSubmit,
            loading = state.isSubmitting,
            size = GarderelButtonSize.Large,
            fullWidth = true
        )
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            // The two labels are joined with one space, e.g. "Already have an account?" and "Sign
            // in" give "Already have an account? Sign in".
            Text("${labels.alreadyHaveAccount} ${labels.signIn}")
        }
    }
}
