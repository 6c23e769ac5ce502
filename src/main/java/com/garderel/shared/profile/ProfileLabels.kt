/*
 * Bundles the Profile screen's display strings into one immutable value that callers pass around
 * whole, and maps an organization role to its matching role label.
 */
package com.garderel.shared.profile

import com.garderel.shared.org.OrgRole

/**
 * UI labels for the Profile surface, handed over as plain strings.
 */
data class ProfileLabels(
    val support: String,
    val supportName: String,
    val loading: String,
    val dismiss: String,
    val title: String,
    val personalData: String,
    val myOrganization: String,
    val teamTitle: String,
    val accessTitle: String,
    val securityTitle: String,
    val themeTitle: String,
    val languageTitle: String,
    val speechModelsTitle: String,
    val speechModelsHint: String,
    val speechModelsCheckUpdates: String,
    val speechModelsDelete: String,
    val speechModelsDeleteBody: String,
    val analyticsTitle: String,
    val analyticsHint: String,
    val logout: String,
    val logoutConfirm: String,
    val cancel: String,
    val roleOwner: String,
    val roleAdmin: String,
    val roleMember: String,
) {
    /**
     * Picks one of the three role fields by the role; because this when has no else branch, adding
     * a new OrgRole value fails to compile here until a label field and branch are added.
     */
    fun roleLabel(role: OrgRole): String = when (role) {
        OrgRole.OWNER -> roleOwner
        OrgRole.ADMIN -> roleAdmin
        OrgRole.MEMBER -> roleMember
    }
}
