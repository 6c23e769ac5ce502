/*
 * Shows a full-screen meeting recording view with the elapsed time, an animated bar spectrum and a
 * pair of action buttons whose meaning switches between a live recording and an interrupted one.
 * All recording state arrives as parameters, and every user action goes back out through
 * callbacks; the screen itself keeps only the cancel-confirmation flag and the keep-screen-on
 * setting. MeetingRecordingScreen picks a side-by-side Row when the space is wider than tall and a
 * stacked Column otherwise, passing the same data to RecordingDisplay and RecordingActions. Cancel
 * never calls onCancel directly: it first raises a confirmation dialog.
 */
package com.garderel.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.contacts.ContactLabels

@Composable
fun MeetingRecordingScreen(
    labels: ContactLabels,
    companyName: String,
    seconds: Int,
    wave: List<Float>,
    interrupted: Boolean,
    canContinue: Boolean,
    windowExpired: Boolean,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    onFinishInterrupted: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
) {
    val colors = LocalGarderelColors.current
    // Saved with rememberSaveable so an open confirmation dialog survives configuration changes,
    // such as the rotation that also flips the layout below.
    var confirmCancel by rememberSaveable { mutableStateOf(false) }
    // Back navigation is swallowed while this screen is shown.
    BackHandler(enabled = true) {}
    val view = LocalView.current
    // Keyed on the view, so the flag is set once and cleared on dispose; without onDispose the
    // display would stay awake after leaving this screen.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .systemBarsPadding()
            .padding(spacingM),
    ) {
        // For example, 800 by 400 available space gives compact = true and the Row layout, while
        // 400 by 800 gives the Column layout.
        val compact = maxWidth > maxHeight
        if (compact) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(spacingL),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the Row both halves get weight 1f, so the display and the actions share the
                // width equally.
                RecordingDisplay(
                    labels = labels,
                    companyName = companyName,
                    seconds = seconds,
                    wave = wave,
                    interrupted = interrupted,
                    compact = true,
                    modifier = Modifier.weight(1f),
                )
                RecordingActions(
                    labels = labels,
                    interrupted = interrupted,
                    canContinue = canContinue,
                    windowExpired = windowExpired,
                    busy = busy,
                    error = error,
                    onStop = onStop,
                    onCancel = { confirmCancel = true },
                    onContinue = onContinue,
                    onFinish = onFinishInterrupted,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Positional arguments follow RecordingDisplay's parameter order; the bare false
                // is compact.
                RecordingDisplay(labels, companyName, seconds, wave, interrupted, false, Modifier.weight(1f))
                // Positional order matters: the four lambdas share one type, so reordering
                // RecordingActions parameters would swap actions without a compile error.
                RecordingActions(labels, interrupted, canContinue, windowExpired, busy, error, onStop, { confirmCancel = true }, onContinue, onFinishInterrupted, Modifier.fillMaxWidth())
            }
        }
    }
    // Both dialog outcomes reset the flag; confirm resets it before calling onCancel.
    if (confirmCancel) {
        GarderelConfirmDialog(
            title = labels.meetingCancel,
            message = labels.meetingCancelConfirm,
            confirmLabel = labels.meetingCancel,
            dismissLabel = labels.noteCancel,
            onConfirm = {
                confirmCancel = false
                onCancel()
            },
            onDismiss = { confirmCancel = false },
            destructive = true,
        )
    }
}

@Composable
private fun RecordingDisplay(
    labels: ContactLabels,
    companyName: String,
    seconds: Int,
    wave: List<Float>,
    interrupted: Boolean,
    compact: Boolean,
    modifier: Modifier,
) {
    val colors = LocalGarderelColors.current
    // Vertical scrolling keeps the title, timer and spectrum reachable when the height is small.
    Column(modifier = modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
            // The red dot appears only while recording is live, not after an interruption.
            if (!interrupted) RecordingDot()
            Text(if (interrupted) labels.meetingInterruptedTitle else labels.meetingRecording, color = colors.text_primary, style = GarderelType.titleSmall, textAlign = TextAlign.Center)
        }
        Text(companyName, color = colors.text_secondary, style = GarderelType.body, textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(top = spacingS))
        // Minutes are not wrapped into hours: 125 seconds shows 2:05 and 3725 seconds shows 62:05.
        Text("${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}", color = colors.text_primary, style = GarderelType.display, modifier = Modifier.padding(vertical = if (compact) spacingS else spacingL))
        // The spectrum is shorter in compact mode, 72dp against 140dp, to fit the reduced height.
        Spectrum(wave, Modifier.fillMaxWidth().height(if (compact) 72.dp else 140.dp))
    }
}

@Composable
private fun RecordingActions(
    labels: ContactLabels,
    interrupted: Boolean,
    canContinue: Boolean,
    windowExpired: Boolean,
    busy: Boolean,
    error: String?,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalGarderelColors.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacingXs), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = if (interrupted) {
                // An interrupted recording shows either the expired-window text or the interrupted
                // body, depending on windowExpired; a live one shows the hint.
                if (windowExpired) labels.meetingWindowExpired else labels.meetingInterruptedBody
            } else labels.meetingHint,
            color = colors.text_secondary,
            style = GarderelType.caption,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = spacingS),
        )
        // The error line appears only when error is non-null.
        error?.let { Text(it, color = colors.error, style = GarderelType.caption) }
        // Live, this button stops the recording; interrupted, it continues it and is enabled only
        // when canContinue is true. Either way busy disables it and shows loading, so interrupted
        // with canContinue false stays disabled even when not busy.
        GarderelPrimaryButton(
            text = if (interrupted) labels.meetingContinue else labels.meetingStop,
            onClick = if (interrupted) onContinue else onStop,
            enabled = !busy && (!interrupted || canContinue),
            loading = busy,
            size = GarderelButtonSize.Large,
            destructive = true,
        )
        // The secondary button cancels while live and finishes while interrupted; only busy
        // disables it.
        GarderelOutlinedButton(
            text = if (interrupted) labels.meetingFinish else labels.meetingCancel,
            onClick = if (interrupted) onFinish else onCancel,
            enabled = !busy,
            size = GarderelButtonSize.Small,
            destructive = false,
        )
    }
}

@Composable
private fun RecordingDot() {
    val colors = LocalGarderelColors.current
    // A fixed 12dp circle in the error colour.
    Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(colors.error))
}

@Composable
private fun Spectrum(bars: List<Float>, modifier: Modifier = Modifier) {
    val colors = LocalGarderelColors.current
    // Each bar animates from its previous value to the new one, keyed by its index label, so the
    // bars glide rather than jump between updates.
    val animated = bars.mapIndexed { index, value ->
        animateFloatAsState(targetValue = value, label = "bar$index").value
    }
    val brush = Brush.verticalGradient(listOf(colors.primary, colors.secondary))
    Canvas(modifier = modifier) {
        // An empty list returns early; the width formula below would otherwise divide by zero.
        if (animated.isEmpty()) return@Canvas
        // The gap scales with width: for 300px and 20 bars the gap is 3.6px and each bar is (300 -
        // 3.6 * 19) / 20 = 11.58px wide.
        val gap = size.width * 0.012f
        val barWidth = (size.width - gap * (animated.size - 1)) / animated.size
        val centerY = size.height / 2f
        animated.forEachIndexed { index, value ->
            val barHeight = value.coerceIn(0.02f, 1f) * size.height
            drawRoundRect(
                brush = brush,
                topLeft = Offset(index * (barWidth + gap), centerY - barHeight / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
            )
        }
    }
}
