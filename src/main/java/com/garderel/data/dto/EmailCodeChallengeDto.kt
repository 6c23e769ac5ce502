/*
 * Serializable record of an email code challenge: its id, its expiry as text, and a whole-number
 * seconds value for resending.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeChallengeDto(
    val challengeId: String,
    val expiresAt: String,
    val resendAfterSeconds: Int,
)
