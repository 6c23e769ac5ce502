package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** A category with its name in the requested language. */
@Serializable
data class CategoryDto(val id: String, val name: String)
