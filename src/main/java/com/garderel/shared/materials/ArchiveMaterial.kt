package com.garderel.shared.materials

/**
 * Материал в архиве с местом получения, компанией, выставкой и днём.
 */
data class ArchiveMaterial(
    val id: String,
    val title: String,
    val kind: String,
    val url: String?,
    val sizeLabel: String?,
    val place: MaterialPlace,
    val isPrivate: Boolean,
    val companyId: String?,
    val companyName: String?,
    val companyLogoUrl: String?,
    val exhibitionId: String?,
    val exhibitionName: String?,
    val contactId: String?,
    val originLabel: String,
    val privateLabel: String?,
    val dayKey: String,
    val dayLabel: String,
)
