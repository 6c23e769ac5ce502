package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** The counterpart's representative in a thread; [name] wins over first and last name. */
@Serializable
data class ThreadPersonDto(
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
)
