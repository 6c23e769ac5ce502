/*
 * Builds one light and one dark Material color scheme from the named Garderel colors.
 * GarderelTheme turns a ThemeMode into a dark flag that picks between the two schemes. The same
 * flag builds the app's own color set, which is provided outside MaterialTheme so that
 * MaterialTheme and everything in content see both color sets, along with the shared typography.
 */
package com.garderel.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import com.garderel.shared.theme.ThemeMode

/**
 * Roles not named here keep the defaults of lightColorScheme; surfaceVariant and the higher
 * surface containers reuse the background color, while the lower containers reuse surface.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = GarderelPrimaryLight,
    onPrimary = GarderelWhiteLight,
    primaryContainer = GarderelPrimaryLightLight,
    onPrimaryContainer = GarderelPrimaryDarkLight,
    secondary = GarderelSecondaryLight,
    onSecondary = GarderelWhiteLight,
    background = GarderelBackgroundLight,
    onBackground = GarderelTextPrimaryLight,
    surface = GarderelSurfaceLight,
    onSurface = GarderelTextPrimaryLight,
    surfaceVariant = GarderelBackgroundLight,
    onSurfaceVariant = GarderelTextSecondaryLight,
    error = GarderelErrorLight,
    onError = GarderelWhiteLight,
    outline = GarderelBorderLight,
    outlineVariant = GarderelBorderLight,
    surfaceContainer = GarderelSurfaceLight,
    surfaceContainerHigh = GarderelBackgroundLight,
    surfaceContainerHighest = GarderelBackgroundLight,
    surfaceContainerLow = GarderelSurfaceLight,
    surfaceContainerLowest = GarderelSurfaceLight,
)

/**
 * Unlike the light scheme, surfaceVariant reuses surface, the higher containers use
 * GarderelWhiteDark, and onSecondary and onError use GarderelDarkLight; onPrimary stays
 * GarderelWhiteLight in both schemes.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = GarderelPrimaryDark,
    onPrimary = GarderelWhiteLight,
    primaryContainer = GarderelPrimaryLightDark,
    onPrimaryContainer = GarderelPrimaryDarkDark,
    secondary = GarderelSecondaryDark,
    onSecondary = GarderelDarkLight,
    background = GarderelBackgroundDark,
    onBackground = GarderelTextPrimaryDark,
    surface = GarderelSurfaceDark,
    onSurface = GarderelTextPrimaryDark,
    surfaceVariant = GarderelSurfaceDark,
    onSurfaceVariant = GarderelTextSecondaryDark,
    error = GarderelErrorDark,
    onError = GarderelDarkLight,
    outline = GarderelBorderDark,
    outlineVariant = GarderelBorderDark,
    surfaceContainer = GarderelSurfaceDark,
    surfaceContainerHigh = GarderelWhiteDark,
    surfaceContainerHighest = GarderelWhiteDark,
    surfaceContainerLow = GarderelSurfaceDark,
    surfaceContainerLowest = GarderelSurfaceDark,
)

/**
 * Colors reach the UI two ways, LocalGarderelColors for app code and the ColorScheme for Material
 * components. Both come from the same darkTheme flag, so they always switch together.
 */
@Composable
fun GarderelTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val darkTheme = when (themeMode) {
        // Only System depends on the device's dark setting, so only this mode can flip the flag on
        // a later recomposition; Light and Dark are fixed.
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // Keyed on darkTheme, so garderelColors runs again only when the flag changes, not on every
    // recomposition.
    val colors = remember(darkTheme) { garderelColors(darkTheme) }
    CompositionLocalProvider(LocalGarderelColors provides colors) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, typography = garderelTypography, content = content)
    }
}
