package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.radiusS
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.CompanySetupCard

// Company setup card: the whole card triggers onFill, the close icon triggers onHide.
@Composable
private fun CompanySetupCard(
    card: CompanySetupCard,
    onFill: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current

    // Order matters: clip comes before background and clickable, so the fill and the ripple follow
    // the rounded top corners while the bottom corners stay square. Clickable comes before
    // padding, so the padded area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = radiusM,
                    topEnd = radiusM,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp,
                ),
            )
            .background(colors.yellow_light)
            .clickable(onClick = onFill)
            .padding(
                start = spacingM,
                top = spacingXxs,
                end = spacingXs,
                bottom = spacingS,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all the width left over, which pushes the close icon to
        // the end.
        Text(
            text = card.title,
            modifier = Modifier.weight(1f),
            color = colors.text_primary,
            style = GarderelType.caption,
        )
        // A 24dp circle is the tap target and the 5dp inner padding leaves a 14dp glyph. This
        // clickable sits inside the card's clickable, so a tap on it runs onHide and not onFill.
        Icon(
            painter = painterResource(resId(GarderelIcon.Close)),
            contentDescription = card.hideLabel,
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(radiusFull))
                .clickable(onClick = onHide)
                .padding(5.dp),
            tint = colors.text_secondary,
        )
    }
}

// Section title; when onClick is given the row becomes clickable and shows a chevron.
@Composable
private fun SectionHeader(
    title: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // With no onClick the row gets an empty modifier, so it has no ripple and no click semantics.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusS))
            .then(clickableModifier)
            .padding(vertical = spacingXxs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colors.text_primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The chevron only appears when the row is clickable. It has no content description
        // because the title already labels the row.
        if (onClick != null) {
            Icon(
                painter = painterResource(resId(GarderelIcon.ChevronRight)),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.text_secondary,
            )
        }
    }
}
