/*
 * Carries each user-visible string of the add-member screen as a single value.
 */
package com.garderel.shared.team

/**
 * No property has a default, so every label must be supplied whenever this is built.
 */
data class AddMemberLabels(
    val title: String,
    val inviteTitle: String,
    val inviteByEmailHint: String,
    val emailHint: String,
    val sendInvite: String,
    val orDivider: String,
    val createLink: String,
    val linkHint: String,
    val manualTitle: String,
    val manualHint: String,
    val passwordHint: String,
    val confirmPasswordHint: String,
    val createAction: String,
    val createdToast: String,
    val dismiss: String,
)
