package com.garderel.data

import kotlinx.serialization.json.Json

/** Thrown when the backend rejects a call; [code] is the machine error code. */
class ApiException(val code: String, val status: Int? = null) : Exception(code) {
    /** True when the backend answered with 401 or 403. */
    val isAuthRejection: Boolean get() = status == 401 || status == 403
}

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Malformed JSON, a missing code or a blank code all return null.
 */
fun parseErrorCode(text: String): String? =
    runCatching { errorJson.decodeFromString<ApiErrorBody>(text).code }.getOrNull()
        ?.takeIf { it.isNotBlank() }
