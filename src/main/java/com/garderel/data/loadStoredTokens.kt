/*
 * Returns the stored access and refresh tokens as Ktor BearerTokens, or null when storage holds no
 * tokens.
 */
package com.garderel.data

import io.ktor.client.plugins.auth.providers.BearerTokens

internal suspend fun loadStoredTokens(api: GarderelApi): BearerTokens? {
    val stored = api.tokenStorage.tokens() ?: return null
    return BearerTokens(accessToken = stored.access, refreshToken = stored.refresh)
}
