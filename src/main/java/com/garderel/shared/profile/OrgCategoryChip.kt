package com.garderel.shared.profile

/** An organisation category as a chip: its id and its name in the current language. */
data class OrgCategoryChip(val id: String, val name: String)
