/*
 * Shows a centered, full-screen message with an icon, a title, a body text and a retry button, all
 * on the theme's background. The texts come from the `labels` of the view model's `viewState`. The
 * button calls the model's `retry`. Recomposition follows each new state the model emits.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.AccentMedallion
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXl
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.session.ConnectionErrorViewModel

@Composable
fun ConnectionErrorScreen(model: ConnectionErrorViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is only picked up when the screen is visible again.
    val state by model.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    // Read from a composition local, so a provider for the theme colors must sit above this
    // composable.
    val colors = LocalGarderelColors.current

    // Horizontal padding keeps the centered texts and button off the screen edges on narrow
    // devices.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(horizontal = spacingXl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AccentMedallion(icon = GarderelIcon.Flash, accent = GarderelAccent.Amber)
        Text(
            text = labels.title,
            style = GarderelType.titleSmall,
            color = colors.text_primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = spacingS),
        )
        // The 280 dp cap makes long body text wrap into a narrower block than the screen width.
        Text(
            text = labels.body,
            style = GarderelType.body,
            color = colors.text_secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = spacingXs).widthIn(max = 280.dp),
        )
        // A bound reference like `model::retry` is a new object on each recomposition, so keying
        // it on `model` keeps the same `onClick` until the model itself changes.
        val retry = remember(model) { model::retry }
        // Because `fillMaxWidth` comes after `widthIn(max = 320.dp)`, the button fills the
        // available width but never grows past 320 dp.
        GarderelPrimaryButton(
            text = labels.retry,
            onClick = retry,
            modifier = Modifier.padding(top = spacingXl).widthIn(max = 320.dp).fillMaxWidth(),
            size = GarderelButtonSize.Large,
            fullWidth = true,
        )
    }
}
