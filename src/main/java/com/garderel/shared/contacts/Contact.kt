package com.garderel.shared.contacts

/** A contact (lead) as the screens show it; built from the server DTO by [toDomain]. */
data class Contact(
    val id: String,
    val status: ContactStatus,
    val exhibitionId: String,
    val exhibitionName: String?,
    val companyId: String?,
    val companyName: String,
    val companyCity: String?,
    val companyLogoUrl: String?,
    val person: ContactPerson?,
    val ourPerson: ContactPerson?,
    val initiatedByUs: Boolean,
    val canResolve: Boolean,
    val canRecordMeeting: Boolean,
    val recordingWindowEndsAt: String?,
    val leadStatus: LeadStatus?,
    val hasNote: Boolean,
    val lastAtLabel: String?,
    val exhibition: ContactExhibition?,
    val materials: List<ContactMaterial>,
    val events: List<ContactEvent>,
    val note: String?,
    val isPartial: Boolean,
    val isPersonal: Boolean,
) {
    val scannedAtLabel: String? get() = lastAtLabel
    val isPending: Boolean get() = status == ContactStatus.PENDING
    /** Confirmed contacts are leads and carry the lead-status dot. */
    val showsLeadDot: Boolean get() = status == ContactStatus.ACTIVE
    /** Some material is not given by link ([ContactMaterial.url] is null). */
    val hasLockedMaterials: Boolean get() = materials.any { it.url == null }
}
