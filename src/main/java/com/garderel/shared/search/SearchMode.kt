package com.garderel.shared.search

/** Which result set the user is browsing. */
enum class SearchMode { COMPANIES, EXHIBITIONS }
