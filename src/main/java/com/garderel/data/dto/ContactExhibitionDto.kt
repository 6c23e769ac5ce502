package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * city and coverUrl may be absent when decoding; both dates stay unparsed strings.
 */
@Serializable
data class ContactExhibitionDto(
    val id: String,
    val name: String,
    val city: String? = null,
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null,
)
