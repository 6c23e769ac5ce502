/*
 * Shows the wait-for-email-confirmation screen: it reads state from a
 * WaitingConfirmationViewModel, starts the model's polling once, and hands text and callbacks to a
 * stateless layout. State flows down from the model's viewState into WaitingConfirmationContent,
 * and the resend and logout actions flow back up as lambdas bound to the model.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.style.TextAlign
import com.garderel.android.ui.components.AuthScaffold
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.AccentMedallion
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.auth.WaitingConfirmationUiState
import com.garderel.shared.auth.WaitingConfirmationViewModel
import com.garderel.shared.designsystem.GarderelIcon

@Composable
fun WaitingConfirmationScreen(
    email: String,
    model: WaitingConfirmationViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // backgrounded screens stop receiving updates.
    val state by model.viewState.collectAsStateWithLifecycle()
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. It runs again if the screen leaves composition and later comes back.
    LaunchedEffect(Unit) { model.startPolling() }

    // Both strings are rebuilt on every recomposition, so the resend label follows the countdown.
    // When resendSecondsLeft goes from 30 to 29, the new state recomposes this screen and
    // resendLabel is called with 29.
    WaitingConfirmationContent(
        state = state,
        bodyText = model.bodyText(email),
        resendLabel = model.resendLabel(state.resendSecondsLeft),
        onResend = model::resend,
        onLogout = model::logout,
    )
}

@Composable
private fun WaitingConfirmationContent(
    state: WaitingConfirmationUiState,
    bodyText: String,
    resendLabel: String,
    onResend: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    // Every fixed string on the screen comes from the state's labels, so text changes arrive
    // together with state updates.
    val labels = state.labels

    AuthScaffold(labels.title, null) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacingS),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AccentMedallion(
                icon = GarderelIcon.Email,
                accent = GarderelAccent.Blue,
                size = 64,
                iconSize = 28,
            )
            Text(
                bodyText,
                style = GarderelType.body,
                color = colors.text_secondary,
                textAlign = TextAlign.Center,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GarderelLoader(size = 16)
                Text(
                    labels.waiting,
                    style = GarderelType.bodySmall,
                    color = colors.text_secondary,
                )
            }

            Spacer(Modifier.height(spacingXs))

            // Clicks only reach onResend while state.resendEnabled is true; the label is shown
            // whether or not the button is enabled.
            GarderelOutlinedButton(
                text = resendLabel,
                onClick = onResend,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.resendEnabled,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )

            Text(
                labels.spamHint,
                style = GarderelType.caption,
                color = colors.text_secondary,
                textAlign = TextAlign.Center,
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = spacingXs),
                color = colors.border,
            )

            // Top alignment keeps the logout link level with the first line if the wrongEmail text
            // wraps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    labels.wrongEmail,
                    style = GarderelType.bodySmall,
                    color = colors.text_secondary,
                )
                // The logout action is plain clickable text rather than a button, so only the
                // text's own bounds respond to taps.
                Text(
                    text = labels.logout,
                    style = GarderelType.bodyStrong,
                    color = colors.primary,
                    modifier = Modifier.clickable(onClick = onLogout),
                )
            }
        }
    }
}
