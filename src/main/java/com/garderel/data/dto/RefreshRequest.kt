/*
 * Serializable body holding one required refreshToken string, so decoding fails without it.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
