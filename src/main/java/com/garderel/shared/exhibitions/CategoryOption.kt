package com.garderel.shared.exhibitions

/** A category of the filter sheet: its id and its name in the current language. */
data class CategoryOption(val id: String, val name: String)
