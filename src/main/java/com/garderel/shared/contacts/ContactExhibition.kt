/*
 * Holds one exhibition's id, name, optional city and cover image, and its start and end dates as
 * plain strings.
 */
package com.garderel.shared.contacts

data class ContactExhibition(
    val id: String,
    val name: String,
    val city: String?,
    val startDate: String,
    val endDate: String,
    val coverUrl: String?,
)
