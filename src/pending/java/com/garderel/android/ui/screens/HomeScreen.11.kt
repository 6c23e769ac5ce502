package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.contacts.Contact
import com.garderel.shared.home.HomeLabels

// Card body for a pending contact: company header, then an offline hint or the confirm/decline buttons.
@Composable private fun ColumnScope.homePendingContactContent(isOffline: Boolean, labels: HomeLabels, colors: GarderelColors, contact: Contact, isSubmitting: Boolean, onConfirmPendingContact: () -> Unit, pendingState: MutableState<Boolean>) { Column(Modifier.padding(spacingS), verticalArrangement = Arrangement.spacedBy(spacingS)) { Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) { GarderelRemoteImage(url = contact.companyLogoUrl, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(radiusM))); Column(Modifier.weight(1f)) { Text(contact.companyName, style = GarderelType.bodyStrong, color = colors.text_primary, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(listOfNotNull(contact.exhibitionName, contact.person?.displayName).joinToString(" · "), style = GarderelType.caption, color = colors.text_secondary, maxLines = 1, overflow = TextOverflow.Ellipsis) } }; if (isOffline) { Text(labels.offlineHint, style = GarderelType.caption, color = colors.text_secondary) } else { Row(horizontalArrangement = Arrangement.spacedBy(spacingXs)) { GarderelPrimaryButton(labels.contactConfirm, onClick = onConfirmPendingContact, modifier = Modifier.weight(1f), size = GarderelButtonSize.Medium, enabled = !isSubmitting, loading = isSubmitting, fullWidth = true); GarderelOutlinedButton(labels.contactDecline, onClick = { writePendingState(pendingState, true) }, modifier = Modifier.weight(1f), size = GarderelButtonSize.Medium, enabled = !isSubmitting, fullWidth = true) } } } }

/**
 * Confirming ends the pending prompt: the flag is cleared first, then the caller's confirm action
 * runs. Being inline with a crossinline lambda, the callback is inlined here but cannot return
 * from the calling function.
 */
private inline fun confirmPendingContact(crossinline onConfirmPendingContact: () -> Unit, pendingState: MutableState<Boolean>) {
   // Runs before the callback so the callback already sees the flag as false; if the callback sets
   // it again, that later value wins.
   writePendingState(pendingState, false)
   onConfirmPendingContact()
}

/**
 * Reading value during composition makes the caller recompose whenever the flag changes.
 */
private fun readPendingState(pendingState: MutableState<Boolean>): Boolean { return pendingState.value }

/**
 * The decline button writes true here; readers of this state recompose on the next frame.
 */
private fun writePendingState(pendingState: MutableState<Boolean>, value: Boolean) { pendingState.value = value }
