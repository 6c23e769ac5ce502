package com.garderel.shared.exhibitions

import com.garderel.data.dto.ExhibitionDto
import com.garderel.shared.core.absoluteUrl

internal fun ExhibitionDto.toItem(baseUrl: String, lang: String): ExhibitionItem {
    // Each name falls back from lang to "ru" to slug, and unnamed categories are dropped. An
    // all-blank join becomes null, not "".
    val category = categories
        .mapNotNull { it.translations?.get(lang) ?: it.translations?.get("ru") ?: it.slug }
        .joinToString(" · ")
        .ifBlank { null }
    return ExhibitionItem(
        id = id,
        name = name,
        category = category,
        city = city,
        dateRange = ExhibitionDateFormat.range(startDate, endDate, lang),
        coverUrl = absoluteUrl(baseUrl, coverUrl),
        isCurrent = phase == "current",
        badge = participation?.let {
            // Only "granted" and "requested" give a badge. Any other status, or no participation,
            // gives none.
            when (it.accessStatus) {
                "granted" -> ExhibitionBadge.AccessGranted
                "requested" -> ExhibitionBadge.Requested
                else -> null
            }
        },
    )
}
