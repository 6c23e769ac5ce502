/*
 * Maps organisation DTOs into the team member, exhibition manager and participation models. Wire
 * strings become enums through their fromWire lookups, which fall back to a default for unknown
 * values. Relative avatar and cover paths are resolved against baseUrl through absoluteUrl, and
 * blank optional text becomes null. Names fall back to email or userId when both name parts are
 * blank. ISO date strings are parsed into SimpleDate values and shown as one compact range, whose
 * shape depends on which fields match.
 */
package com.garderel.shared.org

import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.MemberDto
import com.garderel.data.dto.ParticipationDto
import com.garderel.shared.core.absoluteUrl

/** "Имя Фамилия" or [fallback] when both parts are blank. */
internal fun displayName(firstName: String?, lastName: String?, fallback: String): String =
    listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() })
        .joinToString(" ")
        .ifBlank { fallback }

internal fun MemberDto.toDomain(
    baseUrl: String,
    currentUserId: String?,
    viewerIsOwner: Boolean,
): TeamMember {
    // Null or unknown roles become MEMBER, so they count as non-owner rows in the permission
    // checks below.
    val role = OrgRole.fromWire(orgRole)
    val isMe = id == currentUserId
    // All three permissions require an owner viewer and exclude owner rows and the viewer's own
    // row; role changes and the active toggle also apply to inactive members.
    return TeamMember(
        id = id,
        displayName = displayName(firstName, lastName, email),
        email = email,
        role = role,
        position = position?.takeIf { it.isNotBlank() },
        avatarUrl = absoluteUrl(baseUrl, avatarUrl),
        status = status,
        isActive = status == "active",
        canToggleActive = viewerIsOwner && role != OrgRole.OWNER && !isMe &&
            (status == "active" || status == "inactive"),
        isRemovable = viewerIsOwner && status == "active" && role != OrgRole.OWNER && !isMe,
        canChangeRole = viewerIsOwner && role != OrgRole.OWNER && !isMe &&
            (status == "active" || status == "inactive"),
    )
}

/**
 * The display name falls back to userId when both name parts are blank.
 */
internal fun ManagerDto.toDomain(baseUrl: String): ExhibitionManager {
    return ExhibitionManager(
        userId = userId,
        displayName = displayName(firstName, lastName, userId),
        position = position?.takeIf { it.isNotBlank() },
        avatarUrl = absoluteUrl(baseUrl, avatarUrl),
    )
}

internal fun ParticipationDto.toDomain(baseUrl: String): ParticipationItem {
    val access = AccessStatus.fromWire(accessStatus)
    // Managers are converted once, so the list and managersLine share the same display names; an
    // empty list gives a null line.
    val managers = managers.map { it.toDomain(baseUrl) }
    return ParticipationItem(
        id = id,
        exhibitionId = exhibitionId,
        exhibitionName = exhibition.name,
        city = exhibition.city?.takeIf { it.isNotBlank() },
        dateRange = formatDateRange(exhibition.startDate, exhibition.endDate),
        coverUrl = absoluteUrl(baseUrl, exhibition.coverUrl),
        role = ParticipationRole.fromWire(role),
        accessStatus = access,
        managers = managers,
        managersLine = managers.joinToString(", ") { it.displayName }.ifBlank { null },
        canManageManagers = access == AccessStatus.GRANTED &&
            ParticipationRole.fromWire(role) == ParticipationRole.EXHIBITOR,
        managerLimit = managerLimit,
        isStandStaff = isStandStaff,
    )
}

/** "11–12.04.2026" style range from ISO dates; falls back gracefully when one is missing. */
internal fun formatDateRange(start: String?, end: String?): String? {
    val s = parseIsoDate(start)
    val e = parseIsoDate(end)
    return when {
        s == null && e == null -> null
        // Only the end date parsed, so the end date alone is shown.
        s == null -> e!!.formatted()
        e == null || s == e -> s.formatted()
        // Same year and month: "2026-04-11" and "2026-04-12" give "11–12.04.2026".
        s.year == e.year && s.month == e.month -> "${pad(s.day)}–${pad(e.day)}.${pad(e.month)}.${e.year}"
        // Same year but a different month: for example "30.04 – 02.05.2026", with the year written
        // only once.
        s.year == e.year -> "${pad(s.day)}.${pad(s.month)} – ${pad(e.day)}.${pad(e.month)}.${e.year}"
        else -> "${s.formatted()} – ${e.formatted()}"
    }
}

/**
 * Zero-pads to two digits, so 4 becomes "04".
 */
private fun pad(v: Int): String = if (v < 10) "0$v" else v.toString()

private fun parseIsoDate(value: String?): SimpleDate? {
    // Drops any time part after 'T', so "2026-04-11T09:00Z" gives "2026-04-11"; anything shorter
    // than ten characters yields null.
    val datePart = value?.substringBefore('T')?.takeIf { it.length >= 10 } ?: return null
    val parts = datePart.take(10).split("-")
    if (parts.size != 3) return null
    val y = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val d = parts[2].toIntOrNull() ?: return null
    return SimpleDate(y, m, d)
}
