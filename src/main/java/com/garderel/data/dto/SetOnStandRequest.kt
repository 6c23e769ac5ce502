/*
 * Serializable request body whose single boolean field, onStand, carries the flag value to set.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class SetOnStandRequest(
    val onStand: Boolean
)
