package com.garderel.shared.team

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.OrgRepository
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.org.OrgRole
import com.garderel.shared.org.TeamMember
import com.garderel.shared.org.toDomain
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Loads the organization's members into TeamUiState and runs role and status changes one at a
 * time, reloading the list after each change succeeds.
 */
class TeamViewModel(
    private val org: OrgRepository,
    private val auth: AuthRepository,
) : LocalizedViewModel() {

    /**
     * Resolves both repositories from the global Koin container by their declared types.
     */
    constructor() : this(KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get())

    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    /**
     * This must stay below resources. buildLabels reads resources, and property initializers run
     * top to bottom, so moving this line up would read resources before it is assigned.
     */
    private val _viewState = MutableStateFlow(viewModelScope, TeamUiState(labels = buildLabels()))
    val viewState: StateFlow<TeamUiState> = _viewState.asStateFlow()

    override val screenName: String = "team"

    init {
        trackScreen()
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
        load()
    }

    fun load() {
        // The loaded value pairs the caller's owner flag with the team data.
        loadInto(_viewState, {
            val dto = org.myOrganization()
            val userId = auth.user.value?.id
            // The mapper unwraps the pair for content. isOwner changes only on Ready, so while the
            // screen is Loading or Failed the last known value stays. For example, a failed reload
            // after isOwner was true leaves it true.
            dto.isOwner to TeamData(org.members().items.map { it.toDomain(org.baseUrl, userId, dto.isOwner) })
        }) { content ->
            copy(
                content = when (content) {
                    is Content.Ready -> Content.Ready(content.data.second)
                    is Content.Loading -> Content.Loading
                    is Content.Failed -> content
                },
                isOwner = (content as? Content.Ready)?.data?.first ?: isOwner,
            )
        }
    }

    fun setRole(userId: String, role: OrgRole) {
        // Ownership is never assigned through a role change.
        if (role == OrgRole.OWNER) return
        // Any other role is sent as its wire value, and a success triggers a reload.
        runOperation { org.updateMemberRole(userId, role.wire) }
    }

    fun requestRemoval(member: TeamMember) {
        // The tap is tracked before the canToggleActive check, so taps on members that cannot be
        // toggled are still recorded. The tap name and the confirm text both follow the member's
        // current isActive.
        trackTap(if (member.isActive) "deactivate_member" else "reactivate_member")
        if (!member.canToggleActive) return
        _viewState.value = _viewState.value.copy(
            pendingRemoval = member,
            removeConfirmMessage = resources.string(
                if (member.isActive) AppString.TeamDeactivateConfirm else AppString.TeamReactivateConfirm,
                member.displayName,
            ),
        )
    }

    fun dismissRemoval() {
        _viewState.value = _viewState.value.copy(pendingRemoval = null, removeConfirmMessage = null)
    }

    fun confirmRemoval() {
        // This does nothing unless requestRemoval stored a member. The dialog is cleared before
        // the request starts. The new status is the opposite of isActive at request time, so an
        // active member is sent "inactive".
        val member = _viewState.value.pendingRemoval ?: return
        _viewState.value = _viewState.value.copy(pendingRemoval = null, removeConfirmMessage = null)
        runOperation {
            org.updateMemberStatus(member.id, if (member.isActive) "inactive" else "active")
        }
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    private fun runOperation(block: suspend () -> Unit) {
        // isOperating is set synchronously before the launch, so a second call made before the
        // first finishes is dropped here, not queued. Starting a new operation also clears any
        // earlier error.
        if (_viewState.value.isOperating) return
        _viewState.value = _viewState.value.copy(isOperating = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { block() }
                .onSuccess {
                    // After a failure there is no reload, and the error stays until dismissError.
                    _viewState.value = _viewState.value.copy(isOperating = false)
                    load()
                }
                .onFailure {
                    _viewState.value = _viewState.value.copy(isOperating = false, operationError = errorFrom(it))
                }
        }
    }

    private fun validateEmail(value: String): String? = when {
        value.isBlank() -> null
        "@" !in value || "." !in value -> resources.string(AppString.ValidationEmailInvalid)
        else -> null
    }

    private fun validatePassword(value: String): String? = when {
        value.isBlank() -> null
        value.length < 8 -> resources.string(AppString.ValidationPasswordTooShort)
        else -> null
    }

    /**
     * Reads every label from resources in the current language. It runs once for the initial state
     * and again on each language change.
     */
    private fun buildLabels() = TeamLabels(
        title = resources.string(AppString.NavTeam),
        subtitle = resources.string(AppString.TeamSubtitle),
        addTitle = resources.string(AppString.TeamAddTitle),
        roleOwner = resources.string(AppString.RoleOwner),
        roleAdmin = resources.string(AppString.RoleAdmin),
        roleMember = resources.string(AppString.RoleMember),
        makeAdmin = resources.string(AppString.TeamMakeAdmin),
        makeMember = resources.string(AppString.TeamMakeMember),
        removeAction = resources.string(AppString.TeamDeactivate),
        reactivateAction = resources.string(AppString.TeamReactivate),
        inactive = resources.string(AppString.StatusInactive),
        cancel = resources.string(AppString.ActionCancel),
        empty = resources.string(AppString.EmptyState),
        retry = resources.string(AppString.Retry),
        dismiss = resources.string(AppString.ActionClose),
    )
}
