/*
 * One exhibition participation: both ids, display dates, nullable city and cover, material count,
 * and a current flag.
 */
package com.garderel.shared.home

data class HomeStand(
    val participationId: String,
    val exhibitionId: String,
    val exhibitionName: String,
    val dateRange: String,
    val city: String?,
    val coverUrl: String?,
    val materialsCount: Int,
    val isCurrent: Boolean,
)
