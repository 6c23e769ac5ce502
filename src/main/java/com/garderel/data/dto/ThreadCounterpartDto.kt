/*
 * Serializable thread counterpart where only id is required; name, logoUrl and person decode as
 * null when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ThreadCounterpartDto(
    val id: String,
    val name: String? = null,
    val logoUrl: String? = null,
    val person: ThreadPersonDto? = null,
)
