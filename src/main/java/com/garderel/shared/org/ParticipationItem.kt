package com.garderel.shared.org

/**
 * An exhibition participation in one role.
 */
data class ParticipationItem(
    val id: String,
    val exhibitionId: String,
    val exhibitionName: String,
    val city: String?,
    val dateRange: String?,
    val coverUrl: String?,
    val role: ParticipationRole,
    val accessStatus: AccessStatus,
    val managers: List<ExhibitionManager>,
    /** Pre-joined "Имя Фамилия, …" line, or null when there are no managers. */
    val managersLine: String?,
    /** True for an exhibitor with granted access. */
    val canManageManagers: Boolean,
    val managerLimit: Int,
    val isStandStaff: Boolean,
)
