/*
 * Pairs each text style with a size, a line height and a weight. Styles run from 34 sp down to 10
 * sp but are not strictly ordered by size: BodyLarge at 16 follows Headline at 15.
 */
package com.garderel.shared.designsystem

/**
 * Typographic scale of the design system. [size] and [lineHeight] are in sp.
 */
enum class GarderelTypography(val size: Int, val lineHeight: Int, val weight: GarderelFontWeight) {
    Display(34, 40, GarderelFontWeight.Black),
    H1(32, 40, GarderelFontWeight.Bold),
    H2(24, 30, GarderelFontWeight.Bold),
    H3(20, 26, GarderelFontWeight.Bold),
    Title(19, 24, GarderelFontWeight.Bold),
    TitleSmall(17, 22, GarderelFontWeight.Semibold),
    Headline(15, 20, GarderelFontWeight.Semibold),
    BodyLarge(16, 24, GarderelFontWeight.Regular),
    /**
     * Body, BodyMedium and BodyStrong share 14/20 and differ only by weight. The same holds for
     * the Callout pair, the Caption pair, and Label versus BodySmall.
     */
    Body(14, 20, GarderelFontWeight.Regular),
    BodyMedium(14, 20, GarderelFontWeight.Medium),
    BodyStrong(14, 20, GarderelFontWeight.Semibold),
    Callout(13, 18, GarderelFontWeight.Regular),
    CalloutStrong(13, 18, GarderelFontWeight.Semibold),
    Label(12, 16, GarderelFontWeight.Semibold),
    BodySmall(12, 16, GarderelFontWeight.Regular),
    Caption(11, 15, GarderelFontWeight.Regular),
    CaptionStrong(11, 15, GarderelFontWeight.Semibold),
    Overline(10, 13, GarderelFontWeight.Bold),
}
