/*
 * Refreshes bearer tokens by posting the stored refresh token to the auth endpoint through the
 * same client. On success, the new token pair and user id are saved and returned. On failure, it
 * returns null, which leaves the session in place. It returns the result of api.expire() only when
 * the server rejects authorization, either through an ApiException or a 401 or 403 status.
 */
package com.garderel.data

import com.garderel.data.dto.RefreshRequest
import com.garderel.data.dto.TokenResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.post
import io.ktor.client.request.setBody

internal suspend fun refreshTokens(
    params: RefreshTokensParams,
    api: GarderelApi,
): BearerTokens? {
    // Without a stored refresh token there is nothing to exchange, so the session is expired at
    // once.
    val refresh = api.tokenStorage.tokens()?.refresh ?: return api.expire()
    // Any exception thrown by the post or the body decoding goes to onFailure instead of
    // propagating.
    return runCatching {
        params.client.post("${api.baseUrl}/api/v1/auth/refresh") {
            // Помечаем запрос как обновление токена, чтобы плагин Auth его не перехватывал.
            attributes.put(AuthCircuitBreaker, Unit)
            setBody(RefreshRequest(refresh))
        }.body<TokenResponse>()
    }.fold(
        onSuccess = { response ->
            api.tokenStorage.save(
                access = response.accessToken,
                refresh = response.refreshToken,
                userId = response.user.id,
            )
            BearerTokens(accessToken = response.accessToken, refreshToken = response.refreshToken)
        },
        onFailure = { failure ->
            api.logger.w("GarderelApi", failure) { "Не удалось обновить токен" }
            // Сбой сети или 5xx — не основание убивать сессию.
            // Сессию завершаем только при явном отказе в авторизации.
            val authRejected =
                (failure is ApiException && failure.isAuthRejection) ||
                    (failure is ResponseException && failure.response.status.value in setOf(401, 403))
            if (authRejected) api.expire() else null
        },
    )
}
