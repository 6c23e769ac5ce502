package com.garderel.shared.exhibitions

/**
 * Strings for the exhibitions list + filter sheet.
 */
data class ExhibitionsLabels(
    // List screen
    val title: String,
    val searchHint: String,
    val filterAll: String,
    val filterCurrent: String,
    val filterUpcoming: String,
    val filterMine: String,
    val badgeCurrent: String,
    val badgeAccess: String,
    val badgeRequested: String,
    val empty: String,
    // Filter sheet
    val filtersTitle: String,
    val filterCity: String,
    val filterCategory: String,
    val filterDates: String,
    val filterApply: String,
    val filterReset: String,
    val filterAny: String,
    val datesThisMonth: String,
    val datesNextMonth: String,
    val datesThreeMonths: String,
    val retry: String,
)
