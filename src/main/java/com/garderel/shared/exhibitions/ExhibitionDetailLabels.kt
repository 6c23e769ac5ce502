package com.garderel.shared.exhibitions

/** Localized labels for the exhibition detail screen. */
public data class ExhibitionDetailLabels(
    val tabInfo: String,
    val tabParticipants: String,
    val venueTitle: String,
    val organizerTitle: String,
    val noDescription: String,
    val participantsSearch: String,
    val participantsEmpty: String,
    val participantYou: String,
    val write: String,
    val badgeCurrent: String,
    val myStand: String,
    val accessRequest: String,
    val accessRequested: String,
    val accessGranted: String,
    val roleExhibitor: String,
    val roleVisitor: String,
    val retry: String,
)
