/*
 * Immutable record of a stand manager; position and avatar URL may be null.
 */
package com.garderel.shared.stand

data class StandManager(
    val userId: String,
    val displayName: String,
    val position: String?,
    val avatarUrl: String?,
)
