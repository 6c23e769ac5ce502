package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Login, registration and refresh answer: the token pair and the signed-in user. */
@Serializable
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
