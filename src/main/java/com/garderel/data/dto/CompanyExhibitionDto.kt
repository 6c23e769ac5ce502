package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Đăng ký gian triển lãm. */
@Serializable
data class CompanyExhibitionDto(
    val id: String,
    val name: String,
    val city: String? = null,
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null,
    val phase: String = "upcoming",
    val role: String = "exhibitor",
    val standDescription: String? = null,
    val accessStatus: String? = null,
)
