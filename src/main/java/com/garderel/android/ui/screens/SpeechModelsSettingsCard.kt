/*
 * Draws a speech-model settings card purely from a ProfileUiState snapshot, keeping no state of
 * its own and passing taps out through three callbacks. A header with an icon, a title and a busy
 * loader sits above the model name, status and storage lines. Below them come an optional progress
 * bar, a notice line, an optional download button, and a row holding a check-updates button and a
 * delete icon. The state's flags alone decide what is visible and enabled, so the card changes
 * only when the caller supplies new state after a callback.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelProgressBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.profile.ProfileLabels
import com.garderel.shared.profile.ProfileUiState

/**
 * The callbacks take no arguments; the card only decides when each can be triggered, not what it
 * does.
 */
@Composable
fun SpeechModelsSettingsCard(
    state: ProfileUiState,
    onDownload: () -> Unit,
    onCheck: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    val labels = state.labels
    GarderelCard(padding = true) {
        Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(GarderelIcon.Mic.resId()),
                    contentDescription = null,
                    tint = colors.primary,
                )
                Text(
                    text = labels.speechModelsTitle,
                    modifier = Modifier.weight(1f),
                    color = colors.text_primary,
                    style = GarderelType.bodyStrong,
                )
                // Only checking and removing show the header loader; a download alone shows the
                // progress bar further down instead.
                if (state.speechModelsChecking || state.speechModelsRemoving) {
                    GarderelLoader()
                }
            }

            // An empty name skips the Text entirely, so no blank line takes up the column's
            // spacing.
            if (state.speechModelsName.isNotEmpty()) {
                Text(
                    text = state.speechModelsName,
                    color = colors.text_primary,
                    style = GarderelType.body,
                )
            }
            // Status and storage are always emitted, even when their strings are empty.
            Text(
                text = state.speechModelsStatus,
                color = colors.text_secondary,
                style = GarderelType.bodySmall,
            )
            Text(
                text = state.speechModelsStorage,
                color = colors.text_secondary,
                style = GarderelType.caption,
            )

            // The progress value is passed through unchanged and is only shown while the
            // downloading flag is set.
            if (state.speechModelsDownloading) {
                GarderelProgressBar(progress = state.speechModelsProgress)
            }

            // A non-null notice replaces the generic hint, so this line is always present; with
            // notice null it shows labels.speechModelsHint.
            Text(
                text = state.speechModelsNotice ?: labels.speechModelsHint,
                color = colors.text_secondary,
                style = GarderelType.caption,
            )

            // Visibility depends on speechModelsCanDownload alone, not on speechModelsDownloading.
            // Hiding the button during a download is therefore left to whoever builds the state.
            if (state.speechModelsCanDownload) {
                GarderelPrimaryButton(
                    text = state.speechModelsDownloadLabel,
                    size = GarderelButtonSize.Small,
                    fullWidth = false,
                    onClick = onDownload,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Check is disabled while offline or during any checking, downloading or removing.
                // For example, a download in progress blocks a check. The weight lets it take the
                // row's remaining width beside the icon.
                GarderelOutlinedButton(
                    text = labels.speechModelsCheckUpdates,
                    modifier = Modifier.weight(1f),
                    enabled = !state.offline &&
                        !state.speechModelsChecking &&
                        !state.speechModelsDownloading &&
                        !state.speechModelsRemoving,
                    size = GarderelButtonSize.Small,
                    fullWidth = false,
                    onClick = onCheck,
                )
                // Delete uses only speechModelsCanDelete and ignores the offline and busy flags,
                // unlike check. The tint mirrors the same flag, so a disabled icon is drawn in the
                // secondary text color rather than the error color.
                IconButton(onClick = onDelete, enabled = state.speechModelsCanDelete) {
                    Icon(
                        painter = painterResource(GarderelIcon.Delete.resId()),
                        contentDescription = labels.speechModelsDelete,
                        tint = if (state.speechModelsCanDelete) {
                            colors.error
                        } else {
                            colors.text_secondary
                        },
                    )
                }
            }
        }
    }
}
