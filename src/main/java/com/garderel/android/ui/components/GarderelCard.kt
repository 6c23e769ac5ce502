/*
 * Shared Compose pieces for grouped, settings-style screens: an elevated rounded card that lays
 * its content out in a column, an uppercase section header, tappable rows with an accent
 * medallion, a single-choice row with a checkmark, and an inset hairline divider. Every piece
 * reads its palette from LocalGarderelColors at composition time, so it must be composed where
 * that local supplies colors. Rows carry their own horizontal padding, so a card holding them is
 * normally used with padding left false.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/** Garderel elevated card. */
@Composable
fun GarderelCard(
    modifier: Modifier = Modifier, padding: Boolean = false,
    isBlurred: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalGarderelColors.current
    // The same shape feeds the shadow, clip and border below, so all three follow identical
    // rounded corners.
    val shape = RoundedCornerShape(radiusL)
    // Order matters: the shadow comes before clip so it is drawn outside the clipped area, clip
    // comes before background so the fill is rounded, and the optional padding comes last so it
    // insets only the content, not the fill or border.
    Column(
        modifier
            .fillMaxWidth()
            .then(Modifier.shadow(elevation = 10.dp, shape = shape, ambientColor = Color(0x14000000), spotColor = Color(0x14000000)))
            .clip(shape)
            // A blurred card lets what lies behind it show through its surface.
            .background(if (isBlurred) c.surface.copy(alpha = 0.8f) else c.surface)
            .border(1.dp, c.border, shape)
            .then(if (padding) Modifier.padding(spacingM) else Modifier),
        content = content,
    )
}

/** Compact uppercase section header that labels a card group. */
@Composable
fun GarderelSectionHeader(text: String, modifier: Modifier = Modifier) {
    val c = LocalGarderelColors.current
    // Kotlin's uppercase() is locale-invariant, so the header text does not change with the device
    // language rules.
    Text(
        text = text.uppercase(),
        style = GarderelType.overline,
        color = c.textSecondary,
        modifier = modifier.padding(start = spacingM, top = spacingS, bottom = spacingS),
    )
}

/** One inset-grouped row: accent medallion + title (+ optional subtitle) + trailing/chevron. */
@Composable
fun SettingsRow(
    title: String,
    icon: GarderelIcon,
    accent: GarderelAccent? = GarderelAccent.Blue,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = LocalGarderelColors.current
    // clickable is applied before padding, so taps and the ripple cover the whole padded row, not
    // just its content.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = spacingM, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        // Passing null for accent gives a Neutral medallion, while omitting the argument keeps the
        // Blue default.
        AccentMedallion(icon = icon, accent = accent ?: GarderelAccent.Neutral, size = 38, iconSize = 20)
        // The weighted column takes all leftover width, which pushes the trailing element to the
        // end edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = GarderelType.bodyLarge, color = c.textPrimary)
            subtitle?.let { Text(it, style = GarderelType.bodySmall, color = c.textSecondary) }
        }
        // A custom trailing slot always wins; the chevron appears only for a clickable row with no
        // trailing slot, and a row with neither shows nothing at the end.
        if (trailing != null) trailing()
        else if (onClick != null) Icon(painterResource(GarderelIcon.ChevronRight.resId()), null, Modifier.size(20.dp), tint = c.textSecondary)
    }
}

/** A row that toggles a single-choice selection (checkmark on the trailing edge). */
@Composable
fun ChoiceRow(title: String, selected: Boolean, subtitle: String? = null, onClick: () -> Unit) {
    val c = LocalGarderelColors.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = spacingM, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = GarderelType.bodyLarge, color = c.textPrimary)
            subtitle?.let { Text(it, style = GarderelType.bodySmall, color = c.textSecondary) }
        }
        // An unselected row renders no icon, so the text column spans the full width.
        if (selected) Icon(painterResource(GarderelIcon.CheckCircle.resId()), null, Modifier.size(22.dp), tint = c.primary)
    }
}

/** Hairline inset divider used between rows inside a card. */
@Composable
fun SettingsDivider(startInset: Dp = 62.dp) {
    val c = LocalGarderelColors.current
    // Padding is applied before fillMaxWidth, so the 1dp line spans the width minus both insets,
    // and the background fills that line.
    Box(
        Modifier.padding(start = startInset, end = spacingM).fillMaxWidth()
            .height(1.dp).background(c.border),
    )
}
