/*
 * Holds everything the profile screen shows as one value: account and organization details,
 * support and error status, offline and analytics flags, and the speech-model section's texts,
 * progress and flags. The label getters below read other fields on every access, so a copy() with
 * a new role updates them too.
 */
package com.garderel.shared.profile

import com.garderel.shared.core.UiError
import com.garderel.shared.org.OrgRole

/**
 * Immutable UI state for the profile screen. The role display string ([roleLabel]) is
 * resolved here so renderers stay a pure function of the state.
 */
data class ProfileUiState(
    val openingSupport: Boolean = false,
    val supportThreadId: String? = null,
    val operationError: UiError? = null,
    val isPersonal: Boolean = false,
    val userName: String? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
    val organizationName: String? = null,
    val organizationLogoUrl: String? = null,
    val role: OrgRole? = null,
    val canManageTeam: Boolean = false,
    val analyticsEnabled: Boolean = true,
    val offline: Boolean = false,
    val speechModelsName: String = "",
    val speechModelsStorage: String = "",
    val speechModelsDownloadLabel: String = "",
    val speechModelsChecking: Boolean = false,
    val speechModelsRemoving: Boolean = false,
    val speechModelsCanDelete: Boolean = false,
    val speechModelsCanDownload: Boolean = false,
    val speechModelsProgress: Float = 0f,
    val speechModelsNotice: String? = null,
    val speechModelsTitle: String = "",
    val speechModelsStatus: String = "",
    val speechModelsHint: String = "",
    val speechModelsDownloading: Boolean = false,
    val speechModelsReady: Boolean = false,
    val labels: ProfileLabels,
) {
    /**
     * Null when no role is set; otherwise the text comes from labels for that role.
     */
    val roleLabel: String? get() = role?.let(labels::roleLabel)
    /**
     * True only for a non-personal profile whose role is OWNER or ADMIN, so a null role gives
     * false.
     */
    val canContactSupport: Boolean get() = !isPersonal && (role == OrgRole.OWNER || role == OrgRole.ADMIN)
}
