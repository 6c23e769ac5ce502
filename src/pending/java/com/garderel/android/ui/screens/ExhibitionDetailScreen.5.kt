package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

// Small rounded label with optional leading icon and optional border.
@Composable
private fun StatusPill(text: String, bg: Color, fg: Color, icon: GarderelIcon? = null, bordered: Boolean = false) {
    val c = LocalGarderelColors.current
    val shape = RoundedCornerShape(radiusFull)
    // Clipping before the background keeps the fill inside the rounded shape. Drawn the other way
    // round, the square corners would show.
    val base = Modifier.clip(shape).background(bg)
    // The border is added after clip and background but before padding. That puts the 1dp line on
    // the pill's outer edge and keeps the text padding inside it.
    Row(
        (if (bordered) base.border(1.dp, c.border, shape) else base).padding(horizontal = spacingS, vertical = spacingXxs),
        horizontalArrangement = Arrangement.spacedBy(spacingXxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the text beside it carries the meaning.
        if (icon != null) Icon(painterResource(icon.resId()), null, Modifier.size(14.dp), tint = fg)
        Text(text, color = fg, style = MaterialTheme.typography.labelMedium)
    }
}

// Icon followed by secondary-coloured text on one line.
@Composable
private fun IconLine(icon: GarderelIcon, text: String) {
    val c = LocalGarderelColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(spacingXxs), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so its description is null and the adjacent text is announced
        // instead.
        Icon(painterResource(icon.resId()), null, Modifier.size(15.dp), tint = c.text_secondary)
        Text(text, color = c.text_secondary, style = GarderelType.bodySmall)
    }
}
