package com.garderel.data.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Серверный Contact: кто, на какой выставке, статус и (если есть) заметка.
 *
 * [partial] — клиентский флаг (не с сервера), в сериализацию не попадает.
 */
@Serializable
data class ContactDto(
    val id: String,
    val status: String = "pending",
    val exhibitionId: String,
    val exhibitionName: String? = null,
    val company: ContactCompanyDto,
    val person: ContactPersonDto? = null,
    val ourPerson: ContactPersonDto? = null,
    val initiatedByUs: Boolean = false,
    val canResolve: Boolean = false,
    val canRecordMeeting: Boolean = false,
    val recordingWindowEndsAt: String? = null,
    val leadStatus: String? = null,
    val hasNote: Boolean = false,
    val scannedAt: String? = null,
    val confirmedAt: String? = null,
    val createdAt: String? = null,
    // Дефолты держат DTO мягким к отсутствию этих полей.
    val exhibition: ContactExhibitionDto? = null,
    val materials: List<ContactMaterialDto> = emptyList(),
    val events: List<ContactEventDto> = emptyList(),
    val note: ContactNoteDto = ContactNoteDto(),
    /** Клиентский (не с сервера), не сериализуется. */
    @Transient val partial: Boolean = false,
)
