package com.garderel.shared.org

/** A manager attached to an exhibition participation (`managers[]`). */
data class ExhibitionManager(
    val userId: String,
    val displayName: String,
    val position: String?,
    val avatarUrl: String?,
)
