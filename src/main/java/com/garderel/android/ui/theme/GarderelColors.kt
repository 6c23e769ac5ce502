/*
 * Holds one theme's colour roles as an immutable value together with its dark flag. The camelCase
 * properties below store nothing of their own: each reads a constructor role every time it is
 * accessed. Because of that, copy(), equals() and destructuring see only the constructor roles.
 */
package com.garderel.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colour roles of one theme, built by [garderelColors] in this positional order (the roles of
 * shared/designsystem/GarderelColor). The camelCase names some screens read point at the same roles.
 */
data class GarderelColors(
    val isDark: Boolean,
    val primary: Color,
    val primary_dark: Color,
    val primary_light: Color,
    val secondary: Color,
    val dark: Color,
    val gray600: Color,
    val gray200: Color,
    val white: Color,
    val background: Color,
    val surface: Color,
    val border: Color,
    val text_primary: Color,
    val text_secondary: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val info: Color,
    val inactive: Color,
    val blue_light: Color,
    val green_light: Color,
    val yellow_light: Color,
    val red_light: Color,
    val purple_light: Color,
    val teal_light: Color,
    val lead_new: Color,
    val lead_hot: Color,
    val lead_partner: Color,
    val lead_deferred: Color,
    val lead_rejected: Color,
    val ai: Color,
    val brand_gradient_start: Color,
    val brand_gradient_end: Color,
    val hero_gradient_start: Color,
    val hero_gradient_end: Color,
    val secondary_dark: Color,
    val access_gold: Color,
    val access_highlight: Color,
    val access_deep: Color,
) {
    /**
     * These are computed getters with no backing field, so changing a constructor role in copy()
     * also changes its alias.
     */
    val textPrimary: Color get() = text_primary
    val textSecondary: Color get() = text_secondary
    val blueLight: Color get() = blue_light
    val greenLight: Color get() = green_light
    val yellowLight: Color get() = yellow_light
    val secondaryDark: Color get() = secondary_dark
    val leadDeferred: Color get() = lead_deferred
    /**
     * These three aliases read roles under different names: primarySoft is primary_light, accent
     * is primary and danger is error.
     */
    val primarySoft: Color get() = primary_light
    val accent: Color get() = primary
    val danger: Color get() = error
}
