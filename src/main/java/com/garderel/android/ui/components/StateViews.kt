/*
 * Renders centered placeholder views for empty content and for errors, each built as a column with
 * a circular icon medallion, centered text and an optional tonal button. EmptyListState forwards
 * to EmptyState with only a title. ErrorState works out its icon and accent from a UiError instead
 * of taking them as parameters. The accent chosen for the medallion is also handed to the button,
 * so both use the same palette.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXl
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.core.UiError
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.resources.UiImage

/**
 * Shared empty / error state views, drawn with opaque accent palettes
 * (see [GarderelAccent]).
 */

@Composable
fun AccentMedallion(
    icon: GarderelIcon,
    accent: GarderelAccent,
    size: Int = 72,
    iconSize: Int = 32,
    modifier: Modifier = Modifier,
) {
    // The accent resolves to a pair whose tint fills the circle and whose fg colors the icon.
    val pair = accent.pair()
    // size and iconSize are plain ints converted to dp; with the defaults 72 and 32 the icon
    // leaves 20 dp on each side. Clipping comes before background, so the fill takes the circle
    // shape rather than a square.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(pair.tint),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so accessibility services skip the icon and the visible text
        // has to carry the meaning.
        Icon(
            painter = painterResource(icon.resId()),
            contentDescription = null,
            modifier = Modifier.size(iconSize.dp),
            tint = pair.fg,
        )
    }
}

@Composable
fun EmptyState(
    title: String,
    subtitle: String? = null,
    icon: GarderelIcon = GarderelIcon.Search,
    accent: GarderelAccent = GarderelAccent.Blue,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // spacedBy(spacingS) sets the gap between children, and the extra top padding on the title and
    // the button adds to that gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacingXl, vertical = spacingXl),
        verticalArrangement = Arrangement.spacedBy(spacingS),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AccentMedallion(icon = icon, accent = accent)

        Text(
            text = title,
            style = GarderelType.titleSmall,
            color = LocalGarderelColors.current.text_primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = spacingXs),
        )

        // A null subtitle omits the Text entirely, so no spacedBy gap is added for it. Its width
        // is capped at 280 dp, so a long subtitle wraps instead of stretching across a wide
        // screen.
        if (subtitle != null) {
            Text(
                text = subtitle,
                style = GarderelType.body,
                color = LocalGarderelColors.current.text_secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 280.dp),
            )
        }

        // Both label and callback must be non-null; a label without a callback renders no button
        // at all.
        if (actionLabel != null && onAction != null) {
            Box(modifier = Modifier.padding(top = spacingS)) {
                GarderelTonalButton(
                    text = actionLabel,
                    onClick = onAction,
                    accent = accent,
                )
            }
        }
    }
}

/**
 * [EmptyState] with a single line of text and no subtitle or action.
 */
@Composable
fun EmptyListState(
    text: String,
    icon: GarderelIcon = GarderelIcon.Search,
    accent: GarderelAccent = GarderelAccent.Blue,
    modifier: Modifier = Modifier,
) {
    EmptyState(title = text, icon = icon, accent = accent, modifier = modifier)
}

@Composable
fun ErrorState(
    message: UiError,
    retryLabel: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only an icon of the UiImage.Icon kind is used; a null icon or any other UiImage variant
    // falls back to GarderelIcon.Warning.
    val icon = (message.icon as? UiImage.Icon)?.icon ?: GarderelIcon.Warning
    // This when is an expression with no else branch, so it compiles only while it covers every
    // severity; a new severity value needs its own branch here.
    val accent = when (message.severity) {
        UiError.Severity.Error -> GarderelAccent.Red
        UiError.Severity.Warning -> GarderelAccent.Amber
        UiError.Severity.Info -> GarderelAccent.Blue
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacingXl, vertical = spacingXl),
        verticalArrangement = Arrangement.spacedBy(spacingS),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AccentMedallion(icon = icon, accent = accent)

        // The message uses bodyLarge rather than titleSmall, and this one Text carries both the
        // top padding and the 280 dp width cap.
        Text(
            text = message.message,
            style = GarderelType.bodyLarge,
            color = LocalGarderelColors.current.text_primary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = spacingXs)
                .widthIn(max = 280.dp),
        )

        // Same rule as in EmptyState. The button reuses the severity accent, so an Error-severity
        // message gets a Red medallion and passes Red to its retry button.
        if (retryLabel != null && onRetry != null) {
            Box(modifier = Modifier.padding(top = spacingS)) {
                GarderelTonalButton(
                    text = retryLabel,
                    onClick = onRetry,
                    accent = accent,
                )
            }
        }
    }
}
