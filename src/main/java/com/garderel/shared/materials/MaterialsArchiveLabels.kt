/*
 * Bundles the archive screen's display strings; MaterialsArchiveUiState picks empty or
 * nothingFound from it as the empty-state title.
 */
package com.garderel.shared.materials

data class MaterialsArchiveLabels(
    val title: String,
    val searchHint: String,
    val filterAll: String,
    val placeCatalog: String,
    val placeStand: String,
    val placeContact: String,
    val placeMeeting: String,
    val empty: String,
    val emptyHint: String,
    val nothingFound: String,
    val retry: String,
)
