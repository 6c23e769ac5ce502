package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** The exhibition a feed material belongs to. */
@Serializable
data class MaterialExhibitionDto(val id: String, val name: String? = null)
