package com.garderel.data.dto

import kotlinx.serialization.Serializable

// ── Paginated Response (generic) ──────────────────────────────────────────────

@Serializable
data class PageDto<T>(
    val items: List<T>,
    val total: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false
)
