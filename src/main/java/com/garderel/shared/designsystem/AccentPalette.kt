package com.garderel.shared.designsystem

/** Count of accent tones per theme. */
const val ACCENT_TONE_COUNT: Int = 6

/**
 * 31*h+c string hash, masked to non-negative, modulo [ACCENT_TONE_COUNT].
 * Blank seeds map to 0.
 */
fun accentIndexFor(seed: String): Int {
    if (seed.isBlank()) return 0
    var h = 0
    for (ch in seed) {
        h = (h * 31 + ch.code) and 0x7FFFFFFF
    }
    return h % ACCENT_TONE_COUNT
}

/** Fixed accent index for a material kind; unknown kinds map to 0. */
fun materialAccentIndex(kind: String): Int = when (kind) {
    "presentation" -> 4
    "pdf" -> 5
    "video_link" -> 2
    "image" -> 1
    "spreadsheet" -> 3
    else -> 0
}
