/*
 * Holds what is shown for one exhibition: venue, dates, poster, rubrics, organizer contacts and
 * the viewer's participation on it. cityAndDates joins the city and the prepared dateRange with a
 * middle dot, and drops a null city so only the dates remain.
 */
package com.garderel.shared.exhibitions

import com.garderel.shared.org.AccessStatus
import com.garderel.shared.org.ParticipationRole

data class ExhibitionDetail(
    val id: String,
    val name: String,
    val city: String?,
    val venueAddress: String,
    val dateRange: String,
    val posterUrl: String?,
    val isCurrent: Boolean,
    val rubrics: List<String>,
    val description: String?,
    val organizerName: String?,
    val organizerPhone: String?,
    val organizerEmail: String?,
    val organizerSite: String?,
    /** Участие на этой выставке (если есть). */
    val participationId: String?,
    val role: ParticipationRole?,
    val accessStatus: AccessStatus,
    val isStandStaff: Boolean,
) {
    /** Город и даты через « · », например «Москва · 17–23 апр». */
    val cityAndDates: String
        get() = listOfNotNull(city, dateRange).joinToString(" · ")
}
