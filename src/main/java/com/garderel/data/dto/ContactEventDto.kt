/*
 * Carries one contact event between serialized form and Kotlin code.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Optional fields left out of the input decode to false or null.
 */
@Serializable
data class ContactEventDto(
    val id: String,
    val type: String,
    val at: String,
    val isOurs: Boolean = false,
    val author: ContactPersonDto? = null,
    val file: ContactEventFileDto? = null,
    val system: String? = null,
)
