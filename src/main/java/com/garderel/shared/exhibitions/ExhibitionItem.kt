package com.garderel.shared.exhibitions

/** One exhibition as shown in the exhibitions list. */
data class ExhibitionItem(
    val id: String,
    val name: String,
    val rubrics: String?,
    val city: String?,
    /** Formatted date range for display. */
    val dateRange: String,
    val posterUrl: String?,
    val isCurrent: Boolean,
    val badge: ExhibitionBadge?,
)
