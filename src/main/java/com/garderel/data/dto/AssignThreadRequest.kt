/*
 * Serializable request body carrying one required userId string.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AssignThreadRequest(val userId: String)
