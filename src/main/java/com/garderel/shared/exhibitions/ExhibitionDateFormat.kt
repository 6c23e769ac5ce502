/*
 * Formats two yyyy-MM-dd dates as a localized range, merging a shared month or year. Output
 * patterns are built on each call for the language tag, and the end date shows its year only
 * outside the current year.
 */
package com.garderel.shared.exhibitions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ExhibitionDateFormat {
    private val parser =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private fun fmt(
        pattern: String,
        lang: String,
    ): SimpleDateFormat = SimpleDateFormat(pattern, Locale.forLanguageTag(lang))

    fun range(
        startIso: String,
        endIso: String,
        lang: String,
    ): String {
        // An unparseable date on either side gives an empty string.
        val start = runCatching { parser.parse(startIso) }.getOrNull() ?: return ""
        val end = runCatching { parser.parse(endIso) }.getOrNull() ?: return ""
        val s = Calendar.getInstance().apply { time = start }
        val e = Calendar.getInstance().apply { time = end }
        // Год опускается, если дата окончания в текущем году.
        val endInCurrentYear = Calendar.getInstance().get(Calendar.YEAR) == e.get(Calendar.YEAR)
        val sameYear = s.get(Calendar.YEAR) == e.get(Calendar.YEAR)
        val sameMonth = sameYear && s.get(Calendar.MONTH) == e.get(Calendar.MONTH)
        val pShort = fmt("d MMMM", lang)
        val pLong = fmt("d MMMM yyyy", lang)
        fun part(d: Date) = if (endInCurrentYear) pShort.format(d) else pLong.format(d)
        // Start shows a year only in the cross-year case: 2023-12-28 to 2024-01-03, viewed in
        // 2024, gives «28 December 2023 — 3 January».
        return when {
            startIso == endIso -> part(end)
            // Диапазон в один месяц одного года — сжатый вид «17–23 апреля».
            sameMonth -> "${fmt("d", lang).format(start)}\u2013${part(end)}"
            sameYear -> "${pShort.format(start)} — ${part(end)}"
            else -> "${pLong.format(start)} — ${part(end)}"
        }
    }
}
