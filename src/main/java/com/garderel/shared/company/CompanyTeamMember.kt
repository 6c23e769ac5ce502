/*
 * Holds one team member's identity and role; position and avatarUrl may be null.
 */
package com.garderel.shared.company

import com.garderel.shared.org.OrgRole

data class CompanyTeamMember(
    val id: String,
    val displayName: String,
    val position: String?,
    val avatarUrl: String?,
    val role: OrgRole,
    val isStandManager: Boolean,
)
