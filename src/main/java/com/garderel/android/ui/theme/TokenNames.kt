package com.garderel.android.ui.theme

import androidx.compose.ui.unit.Dp

// The lower-case names that the components and screens read for the tokens of DesignTokens.kt (a
// file of their own: on the JVM their getters would clash with those of the capitalised names).
val spacingXxs: Dp = SpacingXxs
val spacingXs: Dp = SpacingXs
val spacingS: Dp = SpacingS
val spacingM: Dp = SpacingM
val spacingL: Dp = SpacingL
val spacingXl: Dp = SpacingXl
val radiusS: Dp = RadiusS
val radiusM: Dp = RadiusM
val radiusL: Dp = RadiusL
val radiusXl: Dp = RadiusXl
val radiusFull: Dp = RadiusFull
val controlButtonHeightSmall: Dp = ControlButtonHeightSmall
val controlButtonHeightMedium: Dp = ControlButtonHeightMedium
val controlButtonHeightLarge: Dp = ControlButtonHeightLarge
val controlButtonPaddingSmall: Dp = ControlButtonPaddingSmall
val controlButtonPaddingMedium: Dp = ControlButtonPaddingMedium
val controlButtonPaddingLarge: Dp = ControlButtonPaddingLarge
val controlButtonIconSmall: Dp = ControlButtonIconSmall
val controlButtonIconMedium: Dp = ControlButtonIconMedium
val controlButtonIconLarge: Dp = ControlButtonIconLarge
val controlActionRowIcon: Dp = ControlActionRowIcon
