package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Unread badge count. */
@Serializable
data class UnreadCountDto(val count: Int = 0)
