/*
 * Pairs a date preset with its range, held as two strings.
 */
package com.garderel.android.ui.screens

internal data class DatePresetOption(
    val preset: DatePreset,
    val range: Pair<String, String>,
)
