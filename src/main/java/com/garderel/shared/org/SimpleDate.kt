package com.garderel.shared.org

/** A calendar date read from an ISO `yyyy-MM-dd` string. */
internal data class SimpleDate(val year: Int, val month: Int, val day: Int) {
    /** "11.04.2026". */
    fun formatted(): String = "${day.toString().padStart(2, '0')}.${month.toString().padStart(2, '0')}.$year"
}
