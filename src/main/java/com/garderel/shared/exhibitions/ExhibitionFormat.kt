package com.garderel.shared.exhibitions

/** Date range of an exhibition, localized for [lang]. */
fun formatDateRange(startIso: String, endIso: String, lang: String): String =
    ExhibitionDateFormat.range(startIso, endIso, lang)
