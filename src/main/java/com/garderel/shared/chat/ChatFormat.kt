/*
 * Formats chat timestamps and file sizes for display. Date work is delegated to
 * PlatformDateFormat; byte-size rounding is done here.
 */
package com.garderel.shared.chat

object ChatFormat {
    fun time(iso: String, lang: String): String =
        PlatformDateFormat.time(iso, lang)

    fun dayKey(iso: String): String = PlatformDateFormat.dayKey(iso)

    fun daysAgo(iso: String): Int = PlatformDateFormat.daysAgo(iso)

    fun fullDate(iso: String, lang: String): String =
        PlatformDateFormat.fullDate(iso, lang)

    /**
     * Messages from today show only the time, and older ones (daysAgo not 0) show the short date.
     */
    fun threadTimestamp(iso: String, lang: String): String =
        if (PlatformDateFormat.daysAgo(iso) == 0) PlatformDateFormat.time(iso, lang)
        else PlatformDateFormat.shortDate(iso, lang)

    fun fileSize(bytes: Long): String = when {
        // Uses 1024-based units, so 1_572_864 bytes gives "1.5 MB", while 1_500 bytes gives "1.4
        // KB" because round1 truncates 1.46.
        bytes >= 1_048_576 -> "${round1(bytes / 1_048_576.0)} MB"
        bytes >= 1_024 -> "${round1(bytes / 1_024.0)} KB"
        else -> "$bytes B"
    }

    /** Truncates to one decimal place, dropping a trailing ".0". */
    private fun round1(v: Double): String {
        val tenths = (v * 10).toLong()
        val whole = tenths / 10
        val frac = tenths % 10
        return if (frac == 0L) "$whole" else "$whole.$frac"
    }
}
