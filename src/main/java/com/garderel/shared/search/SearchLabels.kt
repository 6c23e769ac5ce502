package com.garderel.shared.search

/** Strings shown on the search screen. */
data class SearchLabels(
    val hint: String,
    val prompt: String,
    val empty: String,
    val cancel: String,
    val bookmarksTitle: String,
)
