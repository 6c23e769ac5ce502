/*
 * Shows a full-height modal bottom sheet for reporting a company. It reads everything it displays
 * from the given CompanyReportForm and labels, and sends every user action back through onReason,
 * onDetails, onSend or onClose. The only state it keeps is whether the reason menu is open. Before
 * sending it shows a hint, a reason picker, a multiline details field, any error and a send
 * button; once form.sent is true it shows only a confirmation text and a close button.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.company.CompanyReportForm
import com.garderel.shared.company.CompanyReportLabels
import com.garderel.shared.company.CompanyReportReason

@Composable
fun CompanyReportSheet(
    form: CompanyReportForm,
    labels: CompanyReportLabels,
    onClose: () -> Unit,
    onReason: (CompanyReportReason) -> Unit,
    onDetails: (String) -> Unit,
    onSend: () -> Unit,
) {
    // Local UI state, separate from the form. It is set back to false when an option is picked or
    // the menu is dismissed.
    var reasonsOpen by remember { mutableStateOf(false) }
    // The sheet cannot be hidden while a report is being sent.
    val confirm = remember(form) { { value: SheetValue -> value != SheetValue.Hidden || !form.isSending } }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = confirm),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().imePadding()
                .verticalScroll(rememberScrollState()).padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(spacingS),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (form.sent) labels.sent else labels.title,
                style = MaterialTheme.typography.titleLarge,
            )
            if (form.sent) {
                // alreadyOpen only changes the confirmation wording; both cases end with the same
                // close button.
                Text(text = if (form.alreadyOpen) labels.alreadyOpen else labels.sentBody)
                GarderelPrimaryButton(labels.close, onClose, size = GarderelButtonSize.Large, fullWidth = true)
            } else {
                Text(
                    text = labels.hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(text = labels.reason, style = MaterialTheme.typography.labelLarge)
                Box {
                    // first throws if no option matches form.reason, so labels.reasons must
                    // include every reason the form can hold.
                    val selectedTitle = labels.reasons.first { it.reason == form.reason }.title
                    GarderelOutlinedButton(
                        text = selectedTitle,
                        onClick = { reasonsOpen = true },
                        enabled = !form.isSending,
                        size = GarderelButtonSize.Medium,
                        fullWidth = true,
                    )
                    DropdownMenu(expanded = reasonsOpen, onDismissRequest = { reasonsOpen = false }) {
                        labels.reasons.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.title) },
                                onClick = { onReason(option.reason); reasonsOpen = false },
                            )
                        }
                    }
                }
                GarderelTextField(
                    value = form.details.value,
                    onValueChange = onDetails,
                    label = labels.details,
                    enabled = !form.isSending,
                    singleLine = false,
                )
                Text(
                    text = labels.detailsHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                form.error?.let {
                    Text(text = it.message, color = MaterialTheme.colorScheme.error)
                }
                // canSend decides whether the button is clickable, while isSending only drives its
                // loading state.
                GarderelPrimaryButton(
                    text = labels.send,
                    onClick = onSend,
                    enabled = form.canSend,
                    loading = form.isSending,
                    size = GarderelButtonSize.Large,
                    fullWidth = true,
                )
            }
        }
    }
}
