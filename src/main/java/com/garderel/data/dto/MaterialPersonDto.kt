package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Who uploaded a feed material. */
@Serializable
data class MaterialPersonDto(val firstName: String? = null, val lastName: String? = null)
