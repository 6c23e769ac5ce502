@file:JvmName("ApiExceptionKt")

package com.garderel.data

import kotlinx.serialization.json.Json

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Malformed JSON, a missing code or a blank code all return null.
 */
fun parseErrorCode(text: String): String? =
    runCatching { errorJson.decodeFromString<ApiErrorBody>(text).code }.getOrNull()
        ?.takeIf { it.isNotBlank() }
