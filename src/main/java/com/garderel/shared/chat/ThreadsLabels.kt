/*
 * Holds the display strings for the chat threads screen; ThreadsUiState carries one instance in
 * its labels field.
 */
package com.garderel.shared.chat

/**
 * Every field is required, so a caller must supply all sixteen strings when building it.
 */
data class ThreadsLabels(
    val title: String,
    val segmentMessages: String,
    val segmentBroadcasts: String,
    val segmentFavorites: String,
    val empty: String,
    val supportName: String,
    val supportSubtitle: String,
    val favoriteAdd: String,
    val favoriteRemove: String,
    val muteNotifications: String,
    val unmuteNotifications: String,
    val notificationsMuted: String,
    val moveToBroadcast: String,
    val moveToInbox: String,
    val retry: String,
    val dismiss: String,
)
