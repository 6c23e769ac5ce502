/*
 * Serializable push-token payload for one install and platform; appVersion may be left out as
 * null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val installId: String,
    val token: String,
    val platform: String,
    val appVersion: String? = null,
)
