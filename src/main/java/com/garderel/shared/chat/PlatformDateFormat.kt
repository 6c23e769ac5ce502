package com.garderel.shared.chat

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Date/time formatting for ISO-8601 timestamps, using the platform's locale formatters in the
 * given language, with short/full formats cached per language.
 */
object PlatformDateFormat {
    /**
     * Tried in order and the first successful parse wins. XXX accepts numeric offsets and a
     * literal Z.
     */
    private val parsePatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )

    private fun locale(lang: String) = Locale(lang)

    private val timeFormats = HashMap<String, SimpleDateFormat>()
    private val shortFormats = HashMap<String, DateFormat>()
    private val fullFormats = HashMap<String, DateFormat>()

    private fun timeFormat(lang: String): SimpleDateFormat =
        timeFormats.getOrPut(lang) { SimpleDateFormat("HH:mm", locale(lang)) }

    private val dayKeyFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }
    }

    private fun shortFormat(lang: String): DateFormat =
        shortFormats.getOrPut(lang) { DateFormat.getDateInstance(DateFormat.SHORT, locale(lang)) }

    private fun fullFormat(lang: String): DateFormat =
        fullFormats.getOrPut(lang) { DateFormat.getDateInstance(DateFormat.LONG, locale(lang)) }

    private fun parse(iso: String): Date? {
        for (p in parsePatterns) {
            val f = SimpleDateFormat(p, Locale.US)
            // A quoted 'Z' is matched as text and carries no offset, so these patterns must read
            // the time as UTC.
            if (p.endsWith("'Z'")) f.timeZone = TimeZone.getTimeZone("UTC")
            runCatching { return f.parse(iso) }
        }
        return null
    }

    fun time(iso: String, lang: String): String = parse(iso)?.let { timeFormat(lang).format(it) } ?: ""
    fun shortDate(iso: String, lang: String): String = parse(iso)?.let { shortFormat(lang).format(it) } ?: ""
    fun fullDate(iso: String, lang: String): String = parse(iso)?.let { fullFormat(lang).format(it) } ?: ""

    /**
     * Unparsable input falls back to its first 10 characters, the yyyy-MM-dd part of an ISO
     * string.
     */
    fun dayKey(iso: String): String = parse(iso)?.let { dayKeyFormat.format(it) } ?: iso.take(10)

    /** Whole days between this date and today, ignoring the time of day. */
    fun daysAgo(iso: String): Int {
        // Unparsable dates count as infinitely old.
        val d = parse(iso) ?: return Int.MAX_VALUE
        val a = Calendar.getInstance().apply { time = d; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val b = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Rounded to the nearest day. A midnight-to-midnight span crossing a daylight-saving
        // change is an hour short or long, so 47 hours gives 2.
        return Math.round((b.timeInMillis - a.timeInMillis) / 86_400_000.0).toInt()
    }
}
