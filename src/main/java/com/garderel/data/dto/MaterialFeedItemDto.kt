/*
 * Holds one material entry of a feed as decoded data, with optional ids and nested company,
 * exhibition and person objects alongside them.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id and title are required when decoding; any absent field takes the default shown here.
 */
@Serializable
data class MaterialFeedItemDto(
    val id: String,
    val title: String,
    val kind: String = "other",
    val mime: String? = null,
    val sizeBytes: String? = null,
    val url: String? = null,
    val visibility: String = "public",
    val place: String = "catalog",
    val private: Boolean = false,
    val companyId: String? = null,
    val exhibitionId: String? = null,
    val contactId: String? = null,
    val createdAt: String? = null,
    val company: MaterialCompanyDto? = null,
    val exhibition: MaterialExhibitionDto? = null,
    val person: MaterialPersonDto? = null,
)
