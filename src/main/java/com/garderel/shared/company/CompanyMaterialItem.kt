package com.garderel.shared.company

/** Материал из карточки компании. */
data class CompanyMaterialItem(
    val id: String,
    val title: String,
    val kind: String,
    val sizeLabel: String?,
    val url: String?,
)
