/*
 * Serializable request body holding a list of userIds strings, which are serialized in list order.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SetManagersRequest(
    val userIds: List<String>,
)
