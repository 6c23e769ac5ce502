/*
 * Renders a password recovery flow driven entirely by the view model's state flow, switching
 * between an e-mail form and a confirmation message depending on whether the request was sent.
 * User input and the submit and dismiss actions go back to the view model, while every back action
 * goes to the caller's onBack.
 */
package com.garderel.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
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
import com.garderel.shared.auth.ForgotPasswordViewModel

/** Password recovery screen: asks for the account e-mail and shows a confirmation once it has been sent. */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, model: ForgotPasswordViewModel = viewModel()) {
    // State is collected only while the lifecycle is at least started, and each new value
    // recomposes the screen.
    val state by model.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    // System back is routed to the same onBack callback as the on-screen back buttons.
    BackHandler(onBack = onBack)
    // takeUnless yields null once isSent is true, so the subtitle disappears on the confirmation
    // view.
    AuthScaffold(labels.title, labels.subtitle.takeUnless { state.isSent }) {
        if (state.isSent) {
            Text(labels.sent, style = MaterialTheme.typography.bodyLarge)
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(labels.back) }
        } else {
            GarderelTextField(
                value = state.email.value,
                onValueChange = model::onEmailChange,
                label = labels.emailHint,
                enabled = !state.isSubmitting,
                keyboardType = KeyboardType.Email,
            )
            // The error bar appears only while state.error is non-null, and dismissing it clears
            // the error through the view model.
            state.error?.let { OperationErrorBar(it, labels.dismiss, model::dismissError) }
            GarderelPrimaryButton(
                labels.submit,
                model::submit,
                enabled = state.canSubmit,
                loading = state.isSubmitting,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(labels.back) }
        }
    }
}
