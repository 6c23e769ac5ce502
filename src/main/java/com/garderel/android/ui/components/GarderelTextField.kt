/*
 * Provides the text inputs in the theme's colours. GarderelTextField wraps a Material outlined
 * field and drives its error outline, supporting text and masking from plain arguments.
 * GarderelSearchField builds on BasicTextField and draws itself inside SearchPill through its
 * decorationBox. GarderelSearchEntry puts static hint text in the same pill and only reacts to
 * taps, so the two look alike. Each field here is controlled: the caller holds the text and must
 * feed each onValueChange result back as value.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.controlButtonHeightMedium
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Form field. A non-null [error] outlines the field in the error colour and shows the text under
 * it; [isPassword] masks the input.
 */
@Composable
fun GarderelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    isPassword: Boolean = false,
) {
    // The container is the surface colour in every listed state, so focus and error show only
    // through border, label and supporting text colours.
    val colors = LocalGarderelColors.current
    // Each optional text becomes a slot lambda only when non-null, so a null label, placeholder or
    // error leaves that slot empty. error both sets isError and becomes the supporting text, and
    // isPassword overrides keyboardType with the password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = GarderelType.bodyLarge,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, style = GarderelType.bodyLarge) } },
        supportingText = error?.let { { Text(it, style = GarderelType.caption) } },
        isError = error != null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        singleLine = singleLine,
        shape = RoundedCornerShape(radiusM),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.text_primary,
            unfocusedTextColor = colors.text_primary,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            disabledContainerColor = colors.surface,
            errorContainerColor = colors.surface,
            cursorColor = colors.primary,
            focusedBorderColor = colors.primary,
            unfocusedBorderColor = colors.border,
            errorBorderColor = colors.error,
            focusedLabelColor = colors.primary,
            unfocusedLabelColor = colors.text_secondary,
            errorLabelColor = colors.error,
            errorSupportingTextColor = colors.error,
        ),
    )
}

/**
 * One-line search field in a pill with a search icon. [autoFocus] focuses it (and opens the
 * keyboard) when it first appears; the keyboard's search key calls [onSubmit].
 */
@Composable
fun GarderelSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    onSubmit: () -> Unit = {},
) {
    val colors = LocalGarderelColors.current
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the effect enters composition, not on every
    // recomposition or keystroke.
    if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Only the search key is wired: onSearch matches the Search IME action and calls onSubmit.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.focusRequester(focusRequester),
        singleLine = true,
        textStyle = GarderelType.body.copy(color = colors.text_primary),
        cursorBrush = SolidColor(colors.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        decorationBox = { field ->
            SearchPill(Modifier) {
                // The placeholder sits under the field and shows only while it is empty.
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, style = GarderelType.body, color = colors.text_secondary, maxLines = 1)
                    // field() is the editable text itself and must be called exactly once in
                    // decorationBox. It comes after the placeholder so it draws on top.
                    field()
                }
            }
        },
    )
}

/** A search field look-alike that takes no text: tapping it calls [onClick] (to open search). */
@Composable
fun GarderelSearchEntry(
    hint: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // Clip comes before clickable so the tap ripple stays inside the rounded pill. The fill and
    // border are added later by SearchPill's own modifiers.
    SearchPill(modifier.clip(RoundedCornerShape(radiusFull)).clickable(onClick = onClick)) {
        Text(hint, style = GarderelType.body, color = colors.text_secondary, maxLines = 1)
    }
}

/** The pill shared by the search field and entry: surface fill, border, leading search icon. */
@Composable
private fun SearchPill(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    val colors = LocalGarderelColors.current
    // radiusFull rounds the ends into a pill, and the same shape goes to background and border so
    // both follow those ends.
    val shape = RoundedCornerShape(radiusFull)
    // A fixed height from controlButtonHeightMedium keeps the search field and entry the same
    // size. The horizontal padding inside the border keeps the icon and text off the rounded ends.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(controlButtonHeightMedium)
            .background(colors.surface, shape)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = spacingM),
        horizontalArrangement = Arrangement.spacedBy(spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(GarderelIcon.Search.resId()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.text_secondary,
        )
        // content runs in the same Row after the icon, so callers can use weight, as
        // GarderelSearchField does to let its text box fill the rest of the width.
        content()
    }
}
