package com.garderel.shared.core

import com.garderel.shared.resources.UiImage

/** User-facing error with a severity level and an optional icon. */
data class UiError(
    val message: String,
    val severity: Severity = Severity.Error,
    val icon: UiImage? = null,
) {
    enum class Severity {
        Error,
        Warning,
        Info,
    }
}
