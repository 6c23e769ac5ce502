/*
 * Shows a modal confirmation dialog in Compose, built from the theme's colour, spacing and type
 * tokens and the shared button components. GarderelConfirmDialog stacks an optional medallion, a
 * title, a message and an action row inside a Dialog. The single destructive flag drives both the
 * medallion accent and GarderelDialogConfirmButton, so the two always agree. Neither callback
 * hides the dialog: it stays on screen as long as the caller keeps composing it.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog

import com.garderel.android.ui.theme.controlButtonHeightLarge
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.radiusXl
import com.garderel.android.ui.theme.spacingL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon

/**
 * Confirmation dialog: an accent-tinted medallion, a centred title, a message, and a pair of
 * actions (cancel on the left, confirm on the right). [destructive] switches the medallion accent
 * and the confirm button to red; otherwise the accent is blue.
 */
@Composable
fun GarderelConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    icon: GarderelIcon? = GarderelIcon.Warning,
) {
    // The colours are read once from the composition local and reused for the surface and both
    // text colours.
    val colors = LocalGarderelColors.current
    val accent = if (destructive) GarderelAccent.Red else GarderelAccent.Blue
    // A back press or a tap outside calls onDismiss, the same callback as the cancel button, so
    // callers handle every kind of dismissal in one place.
    Dialog(onDismissRequest = onDismiss) {
        // Clip comes before background so the surface fill takes the rounded shape. Padding comes
        // after background so the padded area is filled too.
        Column(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(radiusXl))
                    .background(colors.surface)
                    .padding(horizontal = spacingL, vertical = spacingL),
            verticalArrangement = Arrangement.spacedBy(spacingS),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null icon the medallion is skipped, and the spacedBy gap then starts at the
            // title.
            icon?.let { AccentMedallion(icon = it, accent = accent, size = 56, iconSize = 26) }
            Text(
                text = title,
                color = colors.text_primary,
                style = GarderelType.titleSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = spacingXs),
            )
            Text(
                text = message,
                color = colors.text_secondary,
                style = GarderelType.body,
                textAlign = TextAlign.Center,
            )
            // Both buttons take weight(1f) and split the row width equally. Top alignment keeps
            // their tops level if their heights differ.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = spacingM),
                horizontalArrangement = Arrangement.spacedBy(spacingS),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel comes first, which places it on the left.
                GarderelOutlinedButton(
                    text = dismissLabel,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    size = GarderelButtonSize.Medium,
                    fullWidth = true,
                )
                // Confirm comes second, which places it on the right. The Row's weight modifier is
                // passed in so this button takes its share of the width.
                GarderelDialogConfirmButton(
                    text = confirmLabel,
                    destructive = destructive,
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The trailing action: filled with the error colour when [destructive], otherwise the primary button. */
@Composable
private fun GarderelDialogConfirmButton(
    text: String,
    destructive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // The destructive branch draws a Material3 Button directly. It fills its weighted share of the
    // width, uses the large control height, and sets the error colour as the container with
    // onError content.
    if (destructive) {
        val shape = RoundedCornerShape(radiusM)
        Button(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().height(controlButtonHeightLarge),
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) { Text(text = text, style = GarderelType.calloutStrong) }
    } else {
        // The caller's modifier is forwarded, so the weight applied in the Row still takes effect
        // here.
        GarderelPrimaryButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            size = GarderelButtonSize.Medium,
            fullWidth = true,
        )
    }
}
