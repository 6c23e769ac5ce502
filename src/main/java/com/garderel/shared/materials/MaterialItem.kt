package com.garderel.shared.materials

/**
 * Единица материала компании.
 */
data class MaterialItem(
    val id: String,
    val title: String,
    val kind: String,
    val sizeLabel: String?,
    val url: String?,
    val visibility: MaterialVisibility,
    val visibilityLabel: String,
)
