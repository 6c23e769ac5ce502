/*
 * Holds a form field's text, its optional error message and a touched flag.
 */
package com.garderel.shared.core

data class Field(
    val value: String = "",
    val error: String? = null,
    val touched: Boolean = false,
) {
    /**
     * Validity depends only on error being null, whatever value or touched hold.
     */
    val isValid: Boolean get() = error == null
}
