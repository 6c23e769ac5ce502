/*
 * Display fields for one participant organization row, including the isMine flag.
 */
package com.garderel.shared.exhibitions

data class ParticipantItem(
    val orgId: String,
    val name: String,
    val logoUrl: String?,
    val city: String?,
    val rubrics: String?,
    val isMine: Boolean,
)
