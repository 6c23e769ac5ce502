/*
 * Holds the app's design tokens as top-level constants: colors in light and dark pairs, spacing,
 * corner radii, control sizes and text sizes. garderelColors picks one color from each pair by its
 * dark flag and passes the picks, in a fixed order, to the GarderelColors constructor.
 * LocalGarderelColors makes such a palette available through composition and falls back to the
 * light palette when nothing is provided. The dimension and text tokens have no theme variant and
 * are read directly wherever they are used.
 */
package com.garderel.android.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every token has two variants: the Light suffix is for the light theme and the Dark suffix for
 * the dark theme. So GarderelPrimaryDarkLight is the PrimaryDark role in light mode. Channels run
 * 0–255 and alpha defaults to fully opaque.
 */
val GarderelPrimaryLight: Color = Color(red = 47, green = 92, blue = 255)
val GarderelPrimaryDark: Color = Color(red = 107, green = 140, blue = 255)
val GarderelPrimaryDarkLight: Color = Color(red = 30, green = 69, blue = 224)
val GarderelPrimaryDarkDark: Color = Color(red = 74, green = 111, blue = 255)
val GarderelPrimaryLightLight: Color = Color(red = 234, green = 240, blue = 255)
/**
 * PrimaryLight is not a lighter shade in both themes. It is pale in light mode (234,240,255) and
 * deep in dark mode (23,34,63), so a pair can invert lightness rather than shift it.
 */
val GarderelPrimaryLightDark: Color = Color(red = 23, green = 34, blue = 63)

val GarderelSecondaryLight: Color = Color(red = 0, green = 184, blue = 126)
val GarderelSecondaryDark: Color = Color(red = 43, green = 215, blue = 155)

/**
 * This role is inverted between themes: near black in light mode and near white in dark mode.
 * GarderelDarkLight has the same value as GarderelBackgroundDark.
 */
val GarderelDarkLight: Color = Color(red = 11, green = 14, blue = 20)
val GarderelDarkDark: Color = Color(red = 240, green = 242, blue = 245)

val GarderelGray600Light: Color = Color(red = 91, green = 100, blue = 114)
val GarderelGray600Dark: Color = Color(red = 152, green = 162, blue = 179)
val GarderelGray200Light: Color = Color(red = 227, green = 232, blue = 240)
val GarderelGray200Dark: Color = Color(red = 38, green = 48, blue = 65)
val GarderelWhiteLight: Color = Color(red = 255, green = 255, blue = 255)
val GarderelWhiteDark: Color = Color(red = 26, green = 32, blue = 48)

val GarderelBackgroundLight: Color = Color(red = 245, green = 247, blue = 251)
val GarderelBackgroundDark: Color = Color(red = 11, green = 14, blue = 20)
/**
 * SurfaceLight equals WhiteLight (255,255,255), but SurfaceDark (21,26,36) and WhiteDark
 * (26,32,48) differ. The two roles therefore coincide only in the light theme.
 */
val GarderelSurfaceLight: Color = Color(red = 255, green = 255, blue = 255)
val GarderelSurfaceDark: Color = Color(red = 21, green = 26, blue = 36)
/**
 * Border has the same values as Gray200 in both themes, and TextSecondary has the same values as
 * Gray600. They are still separate tokens, so recoloring one role leaves its twin unchanged.
 */
val GarderelBorderLight: Color = Color(red = 227, green = 232, blue = 240)
val GarderelBorderDark: Color = Color(red = 38, green = 48, blue = 65)
val GarderelTextPrimaryLight: Color = Color(red = 15, green = 23, blue = 42)
val GarderelTextPrimaryDark: Color = Color(red = 238, green = 241, blue = 247)
val GarderelTextSecondaryLight: Color = Color(red = 91, green = 100, blue = 114)
val GarderelTextSecondaryDark: Color = Color(red = 152, green = 162, blue = 179)
val GarderelSuccessLight: Color = Color(red = 22, green = 163, blue = 74)
val GarderelSuccessDark: Color = Color(red = 74, green = 222, blue = 128)
val GarderelWarningLight: Color = Color(red = 245, green = 158, blue = 11)
val GarderelWarningDark: Color = Color(red = 251, green = 191, blue = 36)
val GarderelErrorLight: Color = Color(red = 229, green = 72, blue = 77)
val GarderelErrorDark: Color = Color(red = 255, green = 123, blue = 126)
val GarderelInfoLight: Color = Color(red = 59, green = 130, blue = 246)
val GarderelInfoDark: Color = Color(red = 96, green = 165, blue = 250)
/**
 * InactiveDark reuses the light-mode Gray600 value 91,100,114. In the dark theme, inactive content
 * is therefore dimmer than secondary text at 152,162,179.
 */
val GarderelInactiveLight: Color = Color(red = 166, green = 174, blue = 188)
val GarderelInactiveDark: Color = Color(red = 91, green = 100, blue = 114)

/**
 * These have the same values as GarderelPrimaryLightLight and GarderelPrimaryLightDark. The tokens
 * are independent, so editing one pair leaves the other unchanged.
 */
val GarderelBlueLightLight: Color = Color(red = 234, green = 240, blue = 255)
val GarderelBlueLightDark: Color = Color(red = 23, green = 34, blue = 63)
val GarderelGreenLightLight: Color = Color(red = 230, green = 249, blue = 241)
val GarderelGreenLightDark: Color = Color(red = 14, green = 44, blue = 33)
val GarderelYellowLightLight: Color = Color(red = 254, green = 245, blue = 231)
val GarderelYellowLightDark: Color = Color(red = 46, green = 36, blue = 16)
val GarderelRedLightLight: Color = Color(red = 253, green = 236, blue = 236)
val GarderelRedLightDark: Color = Color(red = 51, green = 21, blue = 22)
val GarderelPurpleLightLight: Color = Color(red = 242, green = 236, blue = 254)
val GarderelPurpleLightDark: Color = Color(red = 34, green = 21, blue = 64)
val GarderelTealLightLight: Color = Color(red = 229, green = 250, blue = 246)
val GarderelTealLightDark: Color = Color(red = 12, green = 43, blue = 38)

/**
 * LeadNew repeats the Primary values in both themes.
 */
val GarderelLeadNewLight: Color = Color(red = 47, green = 92, blue = 255)
val GarderelLeadNewDark: Color = Color(red = 107, green = 140, blue = 255)
val GarderelLeadHotLight: Color = Color(red = 238, green = 77, blue = 45)
val GarderelLeadHotDark: Color = Color(red = 255, green = 122, blue = 86)
val GarderelLeadPartnerLight: Color = Color(red = 124, green = 58, blue = 237)
val GarderelLeadPartnerDark: Color = Color(red = 157, green = 116, blue = 248)
val GarderelLeadDeferredLight: Color = Color(red = 217, green = 138, blue = 6)
val GarderelLeadDeferredDark: Color = Color(red = 245, green = 183, blue = 35)
val GarderelLeadRejectedLight: Color = Color(red = 107, green = 114, blue = 128)
val GarderelLeadRejectedDark: Color = Color(red = 124, green = 135, blue = 152)

val GarderelAiLight: Color = Color(red = 124, green = 92, blue = 252)
val GarderelAiDark: Color = Color(red = 157, green = 140, blue = 255)
/**
 * In light mode, both gradient starts and Primary are all 47,92,255, and both gradient ends are
 * 139,47,232. In dark mode, all four gradient values differ, and Hero uses lower channel values
 * than Brand, for example start 37,71,201 against 91,127,255.
 */
val GarderelBrandGradientStartLight: Color = Color(red = 47, green = 92, blue = 255)
val GarderelBrandGradientStartDark: Color = Color(red = 91, green = 127, blue = 255)
val GarderelBrandGradientEndLight: Color = Color(red = 139, green = 47, blue = 232)
val GarderelBrandGradientEndDark: Color = Color(red = 169, green = 107, blue = 255)
val GarderelHeroGradientStartLight: Color = Color(red = 47, green = 92, blue = 255)
val GarderelHeroGradientStartDark: Color = Color(red = 37, green = 71, blue = 201)
val GarderelHeroGradientEndLight: Color = Color(red = 139, green = 47, blue = 232)
val GarderelHeroGradientEndDark: Color = Color(red = 107, green = 31, blue = 184)

val GarderelSecondaryDarkLight: Color = Color(red = 10, green = 143, blue = 99)
val GarderelSecondaryDarkDark: Color = Color(red = 111, green = 231, blue = 182)
val GarderelAccessGoldLight: Color = Color(red = 217, green = 164, blue = 65)
val GarderelAccessGoldDark: Color = Color(red = 232, green = 185, blue = 93)
/**
 * AccessHighlight is the only pair in the file whose light and dark values are identical, so
 * toggling dark does not change it.
 */
val GarderelAccessHighlightLight: Color = Color(red = 255, green = 240, blue = 184)
val GarderelAccessHighlightDark: Color = Color(red = 255, green = 240, blue = 184)
val GarderelAccessDeepLight: Color = Color(red = 168, green = 108, blue = 32)
val GarderelAccessDeepDark: Color = Color(red = 189, green = 132, blue = 46)

/**
 * The dark flag is passed first, followed by 38 colors. The default of false yields the light
 * palette, which is the same one LocalGarderelColors supplies when no provider is present.
 */
fun garderelColors(dark: Boolean = false): GarderelColors {
    // Arguments are positional and every one is a Color, so their order must match the
    // GarderelColors constructor exactly. Swapping two lines still compiles and silently swaps
    // those two roles. Each pair takes the Dark-suffixed value when dark is true, otherwise the
    // Light one.
    return GarderelColors(
        dark,
        if (dark) GarderelPrimaryDark else GarderelPrimaryLight,
        if (dark) GarderelPrimaryDarkDark else GarderelPrimaryDarkLight,
        if (dark) GarderelPrimaryLightDark else GarderelPrimaryLightLight,
        if (dark) GarderelSecondaryDark else GarderelSecondaryLight,
        if (dark) GarderelDarkDark else GarderelDarkLight,
        if (dark) GarderelGray600Dark else GarderelGray600Light,
        if (dark) GarderelGray200Dark else GarderelGray200Light,
        if (dark) GarderelWhiteDark else GarderelWhiteLight,
        if (dark) GarderelBackgroundDark else GarderelBackgroundLight,
        if (dark) GarderelSurfaceDark else GarderelSurfaceLight,
        if (dark) GarderelBorderDark else GarderelBorderLight,
        if (dark) GarderelTextPrimaryDark else GarderelTextPrimaryLight,
        if (dark) GarderelTextSecondaryDark else GarderelTextSecondaryLight,
        if (dark) GarderelSuccessDark else GarderelSuccessLight,
        if (dark) GarderelWarningDark else GarderelWarningLight,
        if (dark) GarderelErrorDark else GarderelErrorLight,
        if (dark) GarderelInfoDark else GarderelInfoLight,
        if (dark) GarderelInactiveDark else GarderelInactiveLight,
        if (dark) GarderelBlueLightDark else GarderelBlueLightLight,
        if (dark) GarderelGreenLightDark else GarderelGreenLightLight,
        if (dark) GarderelYellowLightDark else GarderelYellowLightLight,
        if (dark) GarderelRedLightDark else GarderelRedLightLight,
        if (dark) GarderelPurpleLightDark else GarderelPurpleLightLight,
        if (dark) GarderelTealLightDark else GarderelTealLightLight,
        if (dark) GarderelLeadNewDark else GarderelLeadNewLight,
        if (dark) GarderelLeadHotDark else GarderelLeadHotLight,
        if (dark) GarderelLeadPartnerDark else GarderelLeadPartnerLight,
        if (dark) GarderelLeadDeferredDark else GarderelLeadDeferredLight,
        if (dark) GarderelLeadRejectedDark else GarderelLeadRejectedLight,
        if (dark) GarderelAiDark else GarderelAiLight,
        if (dark) GarderelBrandGradientStartDark else GarderelBrandGradientStartLight,
        if (dark) GarderelBrandGradientEndDark else GarderelBrandGradientEndLight,
        if (dark) GarderelHeroGradientStartDark else GarderelHeroGradientStartLight,
        if (dark) GarderelHeroGradientEndDark else GarderelHeroGradientEndLight,
        if (dark) GarderelSecondaryDarkDark else GarderelSecondaryDarkLight,
        if (dark) GarderelAccessGoldDark else GarderelAccessGoldLight,
        if (dark) GarderelAccessHighlightDark else GarderelAccessHighlightLight,
        if (dark) GarderelAccessDeepDark else GarderelAccessDeepLight
    )
}

/**
 * A static local is not tracked per read. When a provider changes the palette, for example on a
 * switch to dark mode, everything composed under that provider recomposes. Without any provider,
 * readers get garderelColors(), which is the light palette.
 */
val LocalGarderelColors: ProvidableCompositionLocal<GarderelColors> = staticCompositionLocalOf { garderelColors() }

/**
 * Spacing grows in 4dp steps from Xxs to Xl (4, 8, 12, 16, 20, 24). It then grows in 8dp steps to
 * Huge (32, 40, 48) and jumps to 64 for Giant.
 */
val SpacingXxs: Dp = 4.dp

val SpacingXs: Dp = 8.dp

val SpacingS: Dp = 12.dp

val SpacingM: Dp = 16.dp

val SpacingL: Dp = 20.dp

val SpacingXl: Dp = 24.dp

val SpacingXxl: Dp = 32.dp

val SpacingXxxl: Dp = 40.dp

val SpacingHuge: Dp = 48.dp

val SpacingGiant: Dp = 64.dp

/**
 * This token has the same value as SpacingM but is declared separately, so screen edge padding can
 * change without shifting every medium gap.
 */
val SpacingScreenHorizontal: Dp = 16.dp

/**
 * Radii follow 4, 8, 12, 16 and then 24.
 */
val RadiusXs: Dp = 4.dp

val RadiusS: Dp = 8.dp

val RadiusM: Dp = 12.dp

val RadiusL: Dp = 16.dp

val RadiusXl: Dp = 24.dp

/**
 * At 500dp, this radius is at least half the height of any shape under 1000dp tall. A 44dp button,
 * for example, needs only 22.
 */
val RadiusFull: Dp = 500.dp

/**
 * Button heights rise in 8dp steps: 36, 44, 52. ControlFieldHeight uses the same 52 as the large
 * button, so fields and large buttons line up only while these two values match.
 */
val ControlButtonHeightSmall: Dp = 36.dp

val ControlButtonHeightMedium: Dp = 44.dp

val ControlButtonHeightLarge: Dp = 52.dp

/**
 * The horizontal padding steps are uneven: 14 to 18 is a gain of 4, and 18 to 20 is a gain of 2.
 */
val ControlButtonPaddingSmall: Dp = 14.dp

val ControlButtonPaddingMedium: Dp = 18.dp

val ControlButtonPaddingLarge: Dp = 20.dp

/**
 * Icon sizes step by 2 and then 1 (15, 17, 18). Each stays below its button's padding.
 */
val ControlButtonIconSmall: Dp = 15.dp

val ControlButtonIconMedium: Dp = 17.dp

val ControlButtonIconLarge: Dp = 18.dp

val ControlFieldHeight: Dp = 52.dp

/**
 * A row is 4dp taller than a field (56 against 52).
 */
val ControlRowHeight: Dp = 56.dp

/**
 * The action row icon is 34dp, close to the 36dp small button height and far larger than the
 * button icon sizes.
 */
val ControlActionRowIcon: Dp = 34.dp

/**
 * Text sizes are in sp, so they scale with the user's system font size while the dp tokens above
 * do not. Display (34) sits just above H1 (32).
 */
val TextDisplay: TextUnit = 34.sp

val TextH1: TextUnit = 32.sp

val TextH2: TextUnit = 24.sp

val TextH3: TextUnit = 20.sp

/**
 * The heading scale runs 34, 32, 24, 20, 19, 17.
 */
val TextTitle: TextUnit = 19.sp

val TextTitleSmall: TextUnit = 17.sp

/**
 * Headline is 15sp, smaller than BodyLarge at 16sp, so the names do not order the sizes.
 */
val TextHeadline: TextUnit = 15.sp

val TextBodyLarge: TextUnit = 16.sp

/**
 * Body, BodyMedium and BodyStrong all hold 14sp. Any difference between them lies outside their
 * size, and changing one value leaves the other two as they are.
 */
val TextBody: TextUnit = 14.sp

val TextBodyMedium: TextUnit = 14.sp

val TextBodyStrong: TextUnit = 14.sp

/**
 * Callout and CalloutStrong share 13sp in the same way.
 */
val TextCallout: TextUnit = 13.sp

val TextCalloutStrong: TextUnit = 13.sp

/**
 * Label and BodySmall share 12sp. Caption and CaptionStrong share 11sp.
 */
val TextLabel: TextUnit = 12.sp

val TextBodySmall: TextUnit = 12.sp

val TextCaption: TextUnit = 11.sp

val TextCaptionStrong: TextUnit = 11.sp

/**
 * Overline, at 10sp, is the smallest text size in the file.
 */
val TextOverline: TextUnit = 10.sp
