package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.contacts.Contact
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.HomeLabels

@Composable
private fun ColumnScope.HomeContactCard(
    contact: Contact,
    colors: GarderelColors,
) {
    Column(
        modifier = Modifier.padding(spacingS),
        verticalArrangement = Arrangement.spacedBy(spacingXs),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GarderelRemoteImage(
                url = contact.companyLogoUrl,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(radiusM)),
            )
            // The company name may wrap to two lines, while the secondary lines are cut to one
            // with an ellipsis.
            Text(
                text = contact.companyName,
                style = GarderelType.bodyStrong,
                color = colors.text_primary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The person line is omitted when person is null. The card then goes straight from company
        // name to exhibition.
        contact.person?.let { person ->
            Text(
                text = person.displayName,
                style = GarderelType.caption,
                color = colors.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description. The exhibition text beside
            // it carries the meaning.
            Icon(
                painter = painterResource(GarderelIcon.Exhibitions.resId()),
                contentDescription = null,
                tint = colors.text_secondary,
                modifier = Modifier.size(12.dp),
            )
            // A null exhibitionName shows as empty text, but the row and its icon are still drawn.
            Text(
                text = contact.exhibitionName.orEmpty(),
                style = GarderelType.caption,
                color = colors.text_secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Карточка ожидающего сбора контакта. По тапу — [onOpen]; отклонение подтверждается диалогом. */
@Composable
fun HomePendingContactCard(
    contact: Contact,
    labels: HomeLabels,
    offline: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // The dialog flag is local to this card and is not saved, so it resets whenever this
    // composable leaves the composition.
    var declineDialogVisible by remember { mutableStateOf(false) }
    GarderelCard(
        modifier = modifier.clickable(onClick = onOpen),
    ) {
        // This column takes the remaining width of the card via weight(1f).
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(contact.companyName, style = GarderelType.bodyStrong, color = colors.text_primary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            contact.person?.let { person ->
                Text(
                    person.displayName,
                    style = GarderelType.caption,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    painterResource(GarderelIcon.Exhibitions.resId()),
                    null,
                    Modifier.size(12.dp),
                    tint = colors.text_secondary,
                )
                // A null exhibitionName shows as empty text, but the icon next to it stays.
                Text(
                    contact.exhibitionName.orEmpty(),
                    style = GarderelType.caption,
                    color = colors.text_secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(spacingXs)) {
                // Both actions are disabled while offline or busy. Tapping the card still calls
                // onOpen, because the clickable on GarderelCard has no such guard.
                TextButton(onClick = onConfirm, enabled = !offline && !busy) {
                    Text(labels.contactAccept, style = GarderelType.bodyStrong, color = colors.primary)
                }
                // Decline never calls onDecline directly. It only opens the confirmation dialog,
                // and onDecline runs from the dialog's confirm action.
                TextButton(onClick = { declineDialogVisible = true }, enabled = !offline && !busy) {
                    Text(labels.contactDecline, style = GarderelType.bodyStrong, color = colors.text_secondary)
                }
            }
        }
    }
    if (declineDialogVisible) {
        // Confirm clears the flag before calling onDecline. Dismiss only clears the flag, so
        // cancelling never declines.
        GarderelConfirmDialog(
            title = labels.contactDeclineTitle,
            message = labels.contactDeclineBody,
            confirmLabel = labels.contactDecline,
            dismissLabel = labels.cancel,
            destructive = true,
            onConfirm = {
                declineDialogVisible = false
                onDecline()
            },
            onDismiss = { declineDialogVisible = false },
        )
    }
}
