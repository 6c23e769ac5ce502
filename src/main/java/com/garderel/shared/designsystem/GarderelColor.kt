/*
 * Holds each color token as two 0xAARRGGBB values, one per theme, and turns the chosen one into a
 * #RRGGBB string. hex picks the light or dark value by flag. hexString shifts and masks that Long
 * into red, green and blue bytes and formats each with toHex, so the alpha byte is dropped.
 */
package com.garderel.shared.designsystem

/** Every color token, light and dark, as 0xAARRGGBB. */
enum class GarderelColor(val light: Long, val dark: Long) {
    Primary(0xFF2F5CFFL, 0xFF6B8CFFL),
    PrimaryDark(0xFF1E45E0L, 0xFF4A6FFFL),
    PrimaryLight(0xFFEAF0FFL, 0xFF17223FL),
    Secondary(0xFF00B87EL, 0xFF2BD79BL),
    Dark(0xFF0B0E14L, 0xFFF0F2F5L),
    Gray600(0xFF5B6472L, 0xFF98A2B3L),
    Gray200(0xFFE3E8F0L, 0xFF263041L),
    White(0xFFFFFFFFL, 0xFF1A2030L),
    Background(0xFFF5F7FBL, 0xFF0B0E14L),
    Surface(0xFFFFFFFFL, 0xFF151A24L),
    Border(0xFFE3E8F0L, 0xFF263041L),
    TextPrimary(0xFF0F172AL, 0xFFEEF1F7L),
    TextSecondary(0xFF5B6472L, 0xFF98A2B3L),
    Success(0xFF16A34AL, 0xFF4ADE80L),
    Warning(0xFFF59E0BL, 0xFFFBBF24L),
    Error(0xFFE5484DL, 0xFFFF7B7EL),
    Info(0xFF3B82F6L, 0xFF60A5FAL),
    Inactive(0xFFA6AEBCL, 0xFF5B6472L),
    BlueLight(0xFFEAF0FFL, 0xFF17223FL),
    GreenLight(0xFFE6F9F1L, 0xFF0E2C21L),
    YellowLight(0xFFFEF5E7L, 0xFF2E2410L),
    RedLight(0xFFFDECECL, 0xFF331516L),
    PurpleLight(0xFFF2ECFEL, 0xFF221540L),
    TealLight(0xFFE5FAF6L, 0xFF0C2B26L),
    LeadNew(0xFF2F5CFFL, 0xFF6B8CFFL),
    LeadHot(0xFFEE4D2DL, 0xFFFF7A56L),
    LeadPartner(0xFF7C3AEDL, 0xFF9D74F8L),
    LeadDeferred(0xFFD98A06L, 0xFFF5B723L),
    LeadRejected(0xFF6B7280L, 0xFF7C8798L),
    Ai(0xFF7C5CFCL, 0xFF9D8CFFL),
    BrandGradientStart(0xFF2F5CFFL, 0xFF5B7FFFL),
    BrandGradientEnd(0xFF8B2FE8L, 0xFFA96BFFL),
    HeroGradientStart(0xFF2F5CFFL, 0xFF2547C9L),
    HeroGradientEnd(0xFF8B2FE8L, 0xFF6B1FB8L),
    SecondaryDark(0xFF0A8F63L, 0xFF6FE7B6L),
    AccessGold(0xFFD9A441L, 0xFFE8B95DL),
    AccessHighlight(0xFFFFF0B8L, 0xFFFFF0B8L),
    AccessDeep(0xFFA86C20L, 0xFFBD842EL);

    fun hex(isDark: Boolean): Long = if (isDark) dark else light

    /**
     * Example: Primary in light mode is 0xFF2F5CFF. Shifting by 16 and masking gives 0x2F,
     * shifting by 8 gives 0x5C, and the low byte is 0xFF, so the result is #2F5CFF.
     */
    fun hexString(isDark: Boolean): String {
        val v = hex(isDark)
        // Masking with 0xFF after each shift keeps one byte and discards everything above it,
        // including alpha. Each part therefore lies in 0..255, and toHex yields exactly two digits
        // for it.
        val r = (v shr 16) and 0xFFL
        val g = (v shr 8) and 0xFFL
        val b = v and 0xFFL
        return "#${r.toInt().toHex()}${g.toInt().toHex()}${b.toInt().toHex()}"
    }
}
