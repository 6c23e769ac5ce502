/*
 * Formats an int as uppercase hex, zero-padded to two digits, so 10 gives 0A.
 */
package com.garderel.shared.designsystem

internal fun Int.toHex(): String = toString(16).uppercase().let { if (it.length == 1) "0$it" else it }
