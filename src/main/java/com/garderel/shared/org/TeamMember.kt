package com.garderel.shared.org

/** Team member listing DTO. */
data class TeamMember(
    val id: String, val displayName: String, val email: String,
    val role: OrgRole, val position: String?, val avatarUrl: String?,
    val status: String, val isActive: Boolean,
    val isRemovable: Boolean, val canChangeRole: Boolean, val canToggleActive: Boolean,
)
