package com.garderel.data

import io.ktor.client.request.HttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod

/**
 * Header carrying a client-generated id per logical request. Requests that carry it count as
 * safe to retry.
 */
const val CLIENT_REF_HEADER = "X-Client-Ref"

/** GET and HEAD may always be replayed; any other request only when it carries [CLIENT_REF_HEADER]. */
private val HttpRequestBuilder.isRetrySafe: Boolean
    get() = method == HttpMethod.Get || method == HttpMethod.Head || headers.contains(CLIENT_REF_HEADER)

/**
 * Same replay rule as the builder form, for a request already built. Keep the two in step.
 */
private val HttpRequest.isRetrySafe: Boolean
    get() = method == HttpMethod.Get || method == HttpMethod.Head || headers.contains(CLIENT_REF_HEADER)

/**
 * Group 1 keeps the separator, name and "=", so only the value is replaced. For example,
 * "?token=abc&x=1" becomes "?token=<redacted>&x=1".
 */
private val sensitiveQuery = Regex("([?&](?:token|access_token|refresh_token)=)[^&\\s]+", RegexOption.IGNORE_CASE)
private val bearerValue = Regex("(Bearer\\s+)[A-Za-z0-9._~-]+", RegexOption.IGNORE_CASE)

internal fun redactSecrets(value: String): String =
    value
        .replace(sensitiveQuery) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(bearerValue) { match -> "${match.groupValues[1]}<redacted>" }
