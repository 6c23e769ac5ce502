package com.garderel.shared.access

/** A user the participant can choose as a stand manager. */
data class ManagerCandidate(
    val userId: String,
    val displayName: String,
    val position: String?,
    val avatarUrl: String?,
)
