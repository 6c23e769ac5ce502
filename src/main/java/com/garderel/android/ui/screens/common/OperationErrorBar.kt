/*
 * Shows a full-width rounded error banner holding a warning icon, the error's message text and a
 * close icon that calls onDismiss when tapped. Its colours come from the current theme colours, so
 * it follows whatever palette is provided above it.
 */
package com.garderel.android.ui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.core.UiError
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Holds no state of its own, so it does not hide itself on dismiss; the caller must stop showing
 * it once onDismiss runs.
 */
@Composable
fun OperationErrorBar(
    message: UiError,
    dismissLabel: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    val shape = RoundedCornerShape(radiusM)
    // Clip comes before background so the red fill follows the rounded corners, and padding comes
    // after it so the fill also covers the padded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.red_light)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description leaves this icon decorative, since the text beside it carries the
        // message.
        Icon(
            painter = painterResource(GarderelIcon.Warning.resId()),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.error,
        )
        // A weight of 1 gives the text all width the two icons leave, keeping the close icon at
        // the far end.
        Text(
            text = message.message,
            color = colors.error,
            style = GarderelType.body,
            modifier = Modifier.weight(1f),
        )
        // dismissLabel is this control's only accessible name.
        Icon(
            painter = painterResource(GarderelIcon.Close.resId()),
            contentDescription = dismissLabel,
            tint = colors.error,
            modifier = Modifier
                .size(18.dp)
                .clickable(onClick = onDismiss),
        )
    }
}
