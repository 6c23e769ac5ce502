/*
 * Describes one stand material, with a nullable URL and size label and four boolean flags.
 */
package com.garderel.shared.stand

data class StandMaterial(
    val id: String,
    val title: String,
    val kind: String,
    val url: String?,
    val sizeLabel: String?,
    val standOnly: Boolean,
    val onStand: Boolean,
    val locked: Boolean,
    val isPrivate: Boolean,
)
