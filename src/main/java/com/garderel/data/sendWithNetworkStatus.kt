/*
 * Wraps the real send. Each completed call reports success to api.network along with the response
 * Date header. Other failures report a network failure and are then rethrown.
 */
package com.garderel.data

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import java.util.concurrent.CancellationException

internal suspend fun sendWithNetworkStatus(
    sender: Send.Sender,
    builder: HttpRequestBuilder,
    api: GarderelApi,
): HttpClientCall =
    try {
        val call = sender.proceed(builder)
        api.network.onSuccess(serverDateHeader = call.response.headers["Date"])
        call
    } catch (error: CancellationException) {
        // Cancellation is rethrown unchanged so it is never counted as a network failure.
        throw error
    } catch (error: Throwable) {
        // Серверная HTTP-ошибка — это не «сеть недоступна».
        if (error !is ResponseException) api.network.onNetworkFailure()
        throw error
    }
