/*
 * Holds the team screen's display strings and maps each organization role to its label through
 * roleLabel.
 */
package com.garderel.shared.team

import com.garderel.shared.org.OrgRole

data class TeamLabels(
    val title: String,
    val subtitle: String,
    val addTitle: String,
    val roleOwner: String,
    val roleAdmin: String,
    val roleMember: String,
    val makeAdmin: String,
    val makeMember: String,
    val removeAction: String,
    val reactivateAction: String,
    val inactive: String,
    val cancel: String,
    val empty: String,
    val retry: String,
    val dismiss: String,
) {
    /**
     * The when has no else branch, so a new OrgRole value stops this from compiling until it gets
     * a label.
     */
    fun roleLabel(role: OrgRole): String = when (role) {
        OrgRole.OWNER -> roleOwner
        OrgRole.ADMIN -> roleAdmin
        OrgRole.MEMBER -> roleMember
    }
}
