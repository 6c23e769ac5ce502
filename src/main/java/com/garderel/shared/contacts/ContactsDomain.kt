/*
 * Converts contact API DTOs into the app's contact models. base turns relative logo, avatar,
 * cover, material and file URLs into absolute ones, and lang drives the date and time labels built
 * through ChatFormat and formatDateRange. The Contact mapper hands its nested person, material and
 * event DTOs to the mappers below, while folders are mapped on their own. Contact times use
 * scannedAt when present, else createdAt.
 */
package com.garderel.shared.contacts

import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.ContactEventDto
import com.garderel.data.dto.ContactFolderDto
import com.garderel.data.dto.ContactMaterialDto
import com.garderel.data.dto.ContactPersonDto
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.exhibitions.formatDateRange

/** Maps a contact DTO to [Contact]. */
fun ContactDto.toDomain(
    base: String,
    lang: String,
    todayLabel: String = "",
    yesterdayLabel: String = "",
): Contact = Contact(
    id = id,
    status = ContactStatus.from(status),
    exhibitionId = exhibitionId,
    exhibitionName = exhibitionName,
    companyId = company.id,
    companyName = when {
        // Personal contacts show the person's name as the title.
        company.isPersonal -> person?.toDomain(base)?.displayName ?: company.name.orEmpty()
        else -> company.name.orEmpty()
    },
    companyCity = company.city,
    companyLogoUrl = base.absoluteUrl(company.logoUrl),
    person = person?.toDomain(base),
    ourPerson = ourPerson?.toDomain(base),
    initiatedByUs = initiatedByUs,
    canResolve = canResolve,
    canRecordMeeting = canRecordMeeting,
    recordingWindowEndsAt = recordingWindowEndsAt,
    leadStatus = LeadStatus.from(leadStatus),
    hasNote = hasNote,
    lastAtLabel = (scannedAt ?: createdAt)?.let { ChatFormat.threadTimestamp(it, lang) },
    exhibition = exhibition?.let {
        // A null exhibition yields null; otherwise only its cover URL is rewritten against base.
        ContactExhibition(
            id = it.id,
            name = it.name,
            city = it.city,
            startDate = it.startDate,
            endDate = it.endDate,
            coverUrl = base.absoluteUrl(it.coverUrl),
        )
    },
    materials = materials.map { it.toDomain(base) },
    events = events.map { it.toDomain(base, lang, todayLabel, yesterdayLabel) },
    note = note.note?.takeIf { it.isNotBlank() },
    isPartial = partial,
    isPersonal = company.isPersonal,
)

/**
 * displayName joins the non-blank first and last names with a space, so "Ana" with a null lastName
 * gives "Ana", and "—" when neither is usable. It is never null, so personal contacts with a
 * person never fall back to the company name.
 */
fun ContactPersonDto.toDomain(base: String) = ContactPerson(
    id = id,
    email = email,
    displayName = listOfNotNull(firstName, lastName)
        .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "—" },
    position = position?.takeIf { it.isNotBlank() },
    avatarUrl = base.absoluteUrl(avatarUrl),
)

/**
 * sizeBytes arrives as a string, so a value that does not parse as a Long leaves sizeLabel null.
 * isPrivate is true only when visibility is exactly "contacts".
 */
fun ContactMaterialDto.toDomain(base: String) = ContactMaterial(
    id = id,
    sourceMaterialId = sourceMaterialId,
    title = title,
    kind = kind,
    url = base.absoluteUrl(url),
    sizeLabel = sizeBytes?.toLongOrNull()?.let(ChatFormat::fileSize),
    isPrivate = visibility == "contacts",
    standOnly = standOnly,
    hidden = hidden,
)

/**
 * Only a type of exactly "meeting" maps to MEETING; any other type maps to FILE.
 */
fun ContactEventDto.toDomain(
    base: String,
    lang: String,
    todayLabel: String,
    yesterdayLabel: String,
): ContactEvent = ContactEvent(
    id = id,
    kind = if (type == "meeting") ContactEvent.Kind.MEETING else ContactEvent.Kind.FILE,
    timeLabel = ChatFormat.time(at, lang),
    dayLabel = when (ChatFormat.daysAgo(at)) {
        // With 0 or 1 days ago the caller's label is used. The Contact mapper defaults both labels
        // to "", so ifBlank then shows the full date instead.
        0 -> todayLabel
        1 -> yesterdayLabel
        else -> ChatFormat.fullDate(at, lang)
    }.ifBlank { ChatFormat.fullDate(at, lang) },
    dayKey = ChatFormat.dayKey(at),
    isOurs = isOurs,
    author = author?.toDomain(base),
    file = file?.let {
        // A missing title becomes "" and a missing kind becomes "other". A non-numeric sizeBytes
        // leaves sizeLabel null, as for materials.
        ContactFile(
            attachmentId = it.attachmentId,
            materialId = it.materialId,
            title = it.title ?: "",
            kind = it.kind ?: "other",
            url = base.absoluteUrl(it.url),
            sizeLabel = it.sizeBytes?.toLongOrNull()?.let(ChatFormat::fileSize),
        )
    },
)

/** Maps a contact folder DTO to [ContactFolder]. */
fun ContactFolderDto.toDomain(base: String, lang: String): ContactFolder = ContactFolder(
    exhibitionId = exhibitionId,
    name = name,
    city = city,
    coverUrl = base.absoluteUrl(coverUrl),
    datesLabel = formatDateRange(startDate, endDate, lang),
    isLive = isLive,
    count = count,
    pending = pending,
)
