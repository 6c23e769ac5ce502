/*
 * Serializable QR token payload in which only token is required and the other fields fall back to
 * their defaults when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Default refreshAfterSeconds of 45 is 15 less than the default ttlSeconds of 60.
 */
@Serializable
data class QrTokenDto(
    val token: String,
    val url: String? = null,
    val issuedAt: String? = null,
    val ttlSeconds: Int = 60,
    val refreshAfterSeconds: Int = 45,
)
