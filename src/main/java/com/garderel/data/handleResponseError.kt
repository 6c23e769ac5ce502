/*
 * Handles only ResponseException failures and ignores any other exception. It reads the error body
 * and parses it for an error code. A recognized code becomes an ApiException carrying the HTTP
 * status. An unreadable or unrecognized body is only logged with the redacted URL.
 */
package com.garderel.data

import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.bodyAsText

internal suspend fun handleResponseError(
    exception: Throwable,
    request: HttpRequest,
    api: GarderelApi,
) {
    val response = exception as? ResponseException ?: return
    val status = response.response.status
    val body = runCatching { response.response.bodyAsText() }.getOrNull()
    if (body == null) {
        api.logger.w("GarderelApi", exception) { "Не удалось прочитать тело ошибки ${request.url.toString().redactSecrets()} ($status)" }
        return
    }
    val code = parseErrorCode(body)
    // Известный код ошибки — бросаем ApiException, иначе только пишем в лог.
    if (code != null) throw ApiException(code, status.value)
    // The body is cut to 500 characters so a large error page stays short in the log.
    api.logger.w("GarderelApi") { "Неизвестный формат ошибки ${request.url.toString().redactSecrets()} ($status): ${body.take(500)}" }
}
