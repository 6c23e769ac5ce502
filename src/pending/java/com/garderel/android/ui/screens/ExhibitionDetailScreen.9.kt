package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.theme.localGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ParticipantItem
import kotlin.collections.listOfNotNull

// A single participant card: company logo, name, a meta line and, for other companies,
// a chat button that turns into a loader while the chat is opening.
@Composable
private fun ParticipantCard(
    participant: ParticipantItem,
    labels: ExhibitionDetailLabels,
    opening: Boolean,
    onClick: () -> Unit,
    onChat: () -> Unit,
) {
    val c = localGarderelColors.current
    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners. Padding comes last so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusL))
            .background(c.surface)
            .clickable(onClick = onClick)
            .padding(spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompanySquircle(participant.name, participant.logoUrl)
        // The weight gives the text column all leftover width, keeping the chat button at the end
        // while long names are cut to one line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                Text(
                    text = participant.name,
                    color = c.text_primary,
                    maxLines = 1,
                    style = GarderelType.bodyStrong,
                )
                if (participant.isMine) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(c.blue_light)
                            .padding(horizontal = spacingXs, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = labels.participantYou,
                            color = c.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Null parts are dropped before joining: city "A" with rubrics "B" gives "A · B", city
            // "A" with null rubrics gives "A", and both null give "", which hides the line below.
            val meta = listOfNotNull(participant.city, participant.rubrics).joinToString(" · ")
            if (meta.isNotBlank()) {
                Text(
                    text = meta,
                    color = c.text_secondary,
                    maxLines = 1,
                    style = GarderelType.bodySmall,
                )
            }
        }
        // Your own company gets the "you" badge instead of a chat button, so there is no way to
        // open a chat with yourself.
        if (!participant.isMine) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(c.blue_light)
                    .clickable(enabled = !opening, onClick = onChat),
                contentAlignment = Alignment.Center,
            ) {
                // The loader sits inside the same 40dp circle, so the card layout does not shift
                // while opening.
                if (opening) {
                    GarderelLoader(size = 18)
                } else {
                    Icon(
                        painter = painterResource(GarderelIcon.Chat.resId()),
                        contentDescription = labels.write,
                        modifier = Modifier.size(19.dp),
                        tint = c.primary,
                    )
                }
            }
        }
    }
}
