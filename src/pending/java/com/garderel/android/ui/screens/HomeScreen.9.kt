package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.contacts.Contact
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.CompanyResult

@Composable
fun CompanyRow(
    company: CompanyResult,
    onClick: () -> Unit,
    trailingIcon: GarderelIcon? = null,
) {
    val colors = LocalGarderelColors.current
    // clickable comes before padding, so taps on the padded edges also trigger onClick.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = spacingM, vertical = spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping after sizing rounds the corners of the 44dp logo box.
        GarderelRemoteImage(
            company.logoUrl,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(radiusM)),
        )
        // weight(1f) gives the text column only the width left after the logo and icon, so long
        // names ellipsize and the trailing icon stays visible.
        Column(Modifier.weight(1f)) {
            Text(
                company.name,
                style = GarderelType.bodyLarge,
                color = colors.text_primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Secondary line: INN and city, whichever are present
            val sub = listOfNotNull(company.inn, company.city).joinToString(" · ")
            // The row shows the name alone when both INN and city are null, because the joined
            // string is then empty.
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = GarderelType.bodySmall,
                    color = colors.text_secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailingIcon != null) {
            // The icon has no content description, so accessibility services skip it.
            Icon(
                painterResource(trailingIcon.resId()),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.primary,
            )
        }
    }
}

@Composable
private fun HomeContactCard(contact: Contact, onClick: () -> Unit) {
    val colors = LocalGarderelColors.current
    // clickable follows width, so only the 210dp card area responds to taps.
    GarderelCard(modifier = Modifier.width(210.dp).clickable(onClick = onClick)) {
        homeContactCardContent(contact, colors, this)
    }
}
