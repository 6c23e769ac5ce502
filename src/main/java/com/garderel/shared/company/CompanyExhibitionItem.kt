package com.garderel.shared.company

/**
 * Выставка из карточки компании.
 */
data class CompanyExhibitionItem(
    val id: String,
    val name: String,
    val cityAndDates: String,
    val coverUrl: String?,
    val isCurrent: Boolean,
)
