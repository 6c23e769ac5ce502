/*
 * Builds the decode-failure log message lazily, so the request URL is read and redacted only when
 * the message is actually invoked.
 */
package com.garderel.data

import io.ktor.client.statement.HttpResponse

internal class DecodeFailureMessage(private val response: HttpResponse) : () -> String {

    override fun invoke() = "Не удалось распарсить ответ ${response.call.request.url.toString().redactSecrets()}"
}
