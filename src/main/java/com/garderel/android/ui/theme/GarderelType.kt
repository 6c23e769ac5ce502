/*
 * Defines a fixed scale of text styles that all use the same font family, each pairing one weight
 * with one size and one line height. Most of these styles are then mapped onto Material's
 * typography roles. App code can read any style straight from GarderelType, while Material
 * components see only the mapped ones, so an edit to a mapped style changes both at once.
 */
package com.garderel.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The family of every Garderel text style: no Inter font ships with the app, so the platform's. */
val interFontFamily: FontFamily = FontFamily.Default

/**
 * Sizes mostly fall from 34 sp down to 10 sp in declaration order, but title (19 sp) follows h3
 * (20 sp) and bodyLarge (16 sp) follows headline (15 sp), so the order is not a strict ranking by
 * size.
 */
object GarderelType {
    /**
     * display is larger than h1 yet keeps the same 40 sp line height, which gives it tighter
     * leading: 40/34 is about 1.18, against 40/32 = 1.25 for h1.
     */
    val display = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Black, fontSize = 34.sp, lineHeight = 40.sp)
    val h1 = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 40.sp)
    val h2 = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 30.sp)
    val h3 = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp)
    val title = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 24.sp)
    val titleSmall = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp)
    val headline = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp)
    val bodyLarge = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp)
    /**
     * body, bodyMedium and bodyStrong all use 14 sp on a 20 sp line and differ only in weight; the
     * callout and caption pairs follow the same pattern at their own sizes.
     */
    val body = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp)
    val bodyMedium = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp)
    val bodyStrong = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp)
    val callout = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp)
    val calloutStrong = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp)
    val label = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp)
    val bodySmall = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp)
    val caption = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Normal, fontSize = 11.sp, lineHeight = 15.sp)
    val captionStrong = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 15.sp)
    /**
     * overline, like bodyMedium, bodyStrong, callout and caption, has no Material role in
     * garderelTypography and is reachable only through GarderelType.
     */
    val overline = TextStyle(fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = 10.sp, lineHeight = 13.sp)
}

/** The Material roles mapped onto [GarderelType], so Material components draw with the same styles. */
val garderelTypography: Typography = Typography(
    displayLarge = GarderelType.display,
    displayMedium = GarderelType.h1,
    displaySmall = GarderelType.h2,
    headlineLarge = GarderelType.h2,
    headlineMedium = GarderelType.h3,
    headlineSmall = GarderelType.title,
    titleLarge = GarderelType.title,
    titleMedium = GarderelType.titleSmall,
    titleSmall = GarderelType.headline,
    bodyLarge = GarderelType.bodyLarge,
    bodyMedium = GarderelType.body,
    bodySmall = GarderelType.bodySmall,
    labelLarge = GarderelType.calloutStrong,
    labelMedium = GarderelType.label,
    labelSmall = GarderelType.captionStrong,
)
