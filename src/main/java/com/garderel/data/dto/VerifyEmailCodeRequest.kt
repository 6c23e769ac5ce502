/*
 * Serializable request body that pairs an email challenge id with the entered code.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailCodeRequest(val challengeId: String, val code: String)
