/*
 * Provides the app's themed Compose controls: filled, outlined, tonal and icon-only buttons, a
 * gradient progress bar, a switch row and an action row. Each control reads the Garderel palette
 * from LocalGarderelColors at composition. It then picks fill and foreground colours from its
 * flags (destructive, style or accent) and either hands them to a Material3 Button, OutlinedButton
 * or Switch or draws a clickable Box or Row itself. None of the controls hold state: callers own
 * checked, progress and loading and get changes back through callbacks.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.controlActionRowIcon
import com.garderel.android.ui.theme.controlButtonHeightMedium
import com.garderel.android.ui.theme.controlButtonHeightSmall
import com.garderel.android.ui.theme.controlButtonIconMedium
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.radiusS
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Shared by the primary, outlined and tonal buttons so their corners match; the icon button,
 * progress bar and rows build their own rounded shapes.
 */
private val ButtonShape = RoundedCornerShape(radiusM)

/**
 * A loading button shows a spinner in place of its content and is also disabled, so taps are
 * ignored even when enabled is true. When disabled, the button keeps its chosen fill at 40% alpha,
 * so a disabled destructive button still reads as error-coloured.
 */
@Composable
fun GarderelPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: GarderelIcon? = null,
    size: GarderelButtonSize,
    fullWidth: Boolean = false,
    destructive: Boolean = false,
) {
    val colors = LocalGarderelColors.current
    // Taken from MaterialTheme rather than the Garderel palette, and used for the text, icon and
    // spinner even when the fill is the error colour.
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    // destructive swaps the primary fill for the error colour.
    val container = if (destructive) colors.error else colors.primary
    // The caller's modifier comes first, then widthIfFill, then the height from size, so the fixed
    // height is applied after any width the caller set.
    Button(
        onClick = onClick,
        modifier = modifier.widthIfFill(fullWidth).height(size.height),
        enabled = enabled && !loading,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = onPrimary,
            disabledContainerColor = container.copy(alpha = 0.4f),
            disabledContentColor = onPrimary.copy(alpha = 0.8f),
        ),
        contentPadding = PaddingValues(horizontal = size.horizontalPadding),
    ) {
        if (loading) {
            // Drawn in the same colour as the label so that swapping between loading and idle
            // keeps the contrast.
            GarderelLoader(size = 20, color = onPrimary)
        } else {
            // spacedBy adds spacingXs only between children, so with no icon the text has no
            // leading gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    Icon(
                        painter = painterResource(icon.resId()),
                        contentDescription = null,
                        modifier = Modifier.size(size.iconSize),
                    )
                }
                Text(text, style = GarderelType.calloutStrong)
            }
        }
    }
}

/**
 * When fullWidth is false the width wraps the content, and only the height is fixed.
 */
private fun Modifier.widthIfFill(fill: Boolean): Modifier =
    if (fill) fillMaxWidth() else this

/**
 * Has no loading state. destructive only changes the content colour; the border is left at
 * OutlinedButton's default, so only the text and icon turn error-coloured.
 */
@Composable
fun GarderelOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: GarderelIcon? = null,
    size: GarderelButtonSize,
    fullWidth: Boolean = false,
    destructive: Boolean = false,
) {
    val colors = LocalGarderelColors.current
    // enabled is passed straight through, so the disabled look comes from Material's defaults
    // rather than the alpha rule used by the primary button.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.widthIfFill(fullWidth).height(size.height),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (destructive) colors.error else colors.primary),
        contentPadding = PaddingValues(horizontal = size.horizontalPadding),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painter = painterResource(icon.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(size.iconSize),
                )
            }
            Text(text, style = GarderelType.calloutStrong)
        }
    }
}

/**
 * A circular icon-only button built from a Box instead of a Material button. Its diameter is
 * controlButtonHeightSmall and its glyph is controlButtonIconMedium. The style picks the container
 * and foreground as a pair: Filled uses primary and white, Tonal uses blue_light and primary, and
 * Plain uses transparent and text_secondary.
 */
@Composable
fun GarderelIconButton(
    icon: GarderelIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: GarderelIconButtonStyle = GarderelIconButtonStyle.Tonal,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    val colors = LocalGarderelColors.current
    val container: Color = when (style) {
        GarderelIconButtonStyle.Filled -> colors.primary
        GarderelIconButtonStyle.Tonal -> colors.blue_light
        GarderelIconButtonStyle.Plain -> Color.Transparent
    }
    val fg: Color = when (style) {
        GarderelIconButtonStyle.Filled -> colors.white
        GarderelIconButtonStyle.Tonal -> colors.primary
        GarderelIconButtonStyle.Plain -> colors.text_secondary
    }
    // clip comes before background and clickable, so both the fill and the ripple are circular.
    // Disabled halves the container alpha. For Plain, transparent stays transparent, so only the
    // click is turned off and the icon tint does not change.
    Box(
        modifier = modifier
            .size(controlButtonHeightSmall)
            .clip(RoundedCornerShape(radiusFull))
            .background(if (enabled) container else container.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When contentDescription is null, screen readers get no label for this icon-only control.
        Icon(
            painter = painterResource(icon.resId()),
            contentDescription = contentDescription,
            modifier = Modifier.size(controlButtonIconMedium),
            tint = fg,
        )
    }
}

/**
 * A track with a gradient fill whose width is progress times the track width. For example, 0.25
 * fills a quarter, 1.3 is clamped to a full bar and -0.2 to an empty one.
 */
@Composable
fun GarderelProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
) {
    val colors = LocalGarderelColors.current
    val fraction = progress.coerceIn(0f, 1f)
    // The gradient is laid over the filled box's own bounds, so the whole start-to-end gradient is
    // compressed into the filled part at any progress.
    val brush = Brush.horizontalGradient(listOf(colors.brand_gradient_start, colors.brand_gradient_end))
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(radiusFull))
            .background(colors.border),
    ) {
        // fillMaxHeight takes the track's height, and fillMaxWidth(fraction) sizes the fill
        // against the track's measured width.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction)
                .clip(RoundedCornerShape(radiusFull))
                .background(brush),
        )
    }
}

/**
 * Two paths flip the setting: tapping anywhere on the row calls onCheckedChange(!checked), and the
 * Switch calls it with its own new value. Neither path changes state itself, so the caller must
 * pass the new checked back in or the switch stays put.
 */
@Composable
fun GarderelSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    enabled: Boolean = true,
) {
    val colors = LocalGarderelColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusM))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = spacingXs, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title and hint column all leftover width, which keeps the Switch at
        // the trailing edge however long the title is.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.text_primary, style = GarderelType.bodyLarge)
            if (hint != null) {
                Text(hint, color = colors.text_secondary, style = GarderelType.caption)
            }
        }
        // Colours are set only for the enabled states; disabled colours fall back to
        // SwitchDefaults.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.white,
                checkedTrackColor = colors.primary,
                uncheckedThumbColor = colors.text_secondary,
                uncheckedTrackColor = colors.background,
                uncheckedBorderColor = colors.border,
            ),
        )
    }
}

/**
 * An icon tile followed by a label. destructive switches the icon tint, label colour and tile
 * background together to error and red_light. enabled only controls clickability; the colours stay
 * the same when the row is disabled.
 */
@Composable
fun GarderelActionRow(
    text: String,
    icon: GarderelIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = LocalGarderelColors.current
    val tint = if (destructive) colors.error else colors.primary
    val textColor = if (destructive) colors.error else colors.text_primary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusM))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = spacingXs, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(controlActionRowIcon)
                .clip(RoundedCornerShape(radiusS))
                .background(if (destructive) colors.red_light else colors.blue_light),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon.resId()),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = tint,
            )
        }
        Text(text, color = textColor, style = GarderelType.bodyLarge)
    }
}

/**
 * Colours come from accent.pair(), with tint as the container and fg as the content. There is no
 * enabled, size or fullWidth option: the height is fixed at controlButtonHeightMedium and the
 * padding is fixed at 20 by 12 dp.
 */
@Composable
fun GarderelTonalButton(
    text: String,
    onClick: () -> Unit,
    accent: GarderelAccent = GarderelAccent.Blue,
    modifier: Modifier = Modifier,
    icon: GarderelIcon? = null,
) {
    val pair = accent.pair()
    Button(
        onClick = onClick,
        modifier = modifier.height(controlButtonHeightMedium),
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = pair.tint,
            contentColor = pair.fg,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no tint, so it takes the Button's content colour, pair.fg, the same as
            // the text.
            if (icon != null) {
                Icon(
                    painter = painterResource(icon.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(text, style = GarderelType.calloutStrong)
        }
    }
}
