/*
 * Drives the "my exhibitions" screen: it lists the user's participations and lets owners or admins
 * assign managers to them. All screen state lives in one AccessUiState flow, and each change
 * writes a whole modified copy of it. Opening the picker preselects the item's current managers,
 * then loads active organization members as candidates. Toggling edits that selection, and saving
 * sends it to the repository, patches just the matching item in the loaded list and closes the
 * picker. The labels are rebuilt whenever the language changes.
 */
package com.garderel.shared.access

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.OrgRepository
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.org.ParticipationItem
import com.garderel.shared.org.displayName
import com.garderel.shared.org.toDomain
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/** "Мои выставки": обзор участий и назначение менеджеров. */
class AccessViewModel(
    private val org: OrgRepository,
    private val auth: AuthRepository,
) : LocalizedViewModel() {

    /**
     * Both repositories come from the global Koin container, so they must be registered before
     * this constructor runs.
     */
    constructor() : this(KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get())

    /**
     * This field must stay above _viewState, because that initializer calls buildLabels, which
     * reads it; declared below, it would still be null at that point.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    override val screenName = "my_exhibitions"

    private val _viewState = MutableStateFlow(viewModelScope, AccessUiState(labels = buildLabels()))
    val viewState: StateFlow<AccessUiState> = _viewState.asStateFlow()

    init {
        trackScreen()
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
        // Edit rights are computed only here, from the user present at creation; a null user or
        // any other role gives false.
        val orgRole = auth.user.value?.orgRole
        _viewState.value =
            _viewState.value.copy(canEditManagers = orgRole == "owner" || orgRole == "admin")
        load()
    }

    fun managersHint(limit: Int) = resources.string(AppString.AccessManagersHint, limit.toString())

    fun load() {
        loadInto(
            _viewState,
            { org.participations().map { it.toDomain(org.baseUrl) } },
        ) { content -> copy(content = content) }
    }

    /** Открываем picker: подгружаем кандидатов — активных сотрудников организации. */
    fun openManagersPicker(participationId: String) {
        // The role, the item's presence in the list and the item's own flag are checked in turn;
        // if any check fails, the call returns silently and leaves the state unchanged.
        if (!_viewState.value.canEditManagers) return
        val item = _viewState.value.items.firstOrNull { it.id == participationId } ?: return
        if (!item.canManageManagers) return

        _viewState.value = _viewState.value.copy(
            picker = ManagersPickerState(
                participationId = participationId,
                limit = item.managerLimit,
                selected = item.managers.map { it.userId },
            ),
            operationError = null,
        )
        // Candidates are written into whatever picker is current at completion, so a picker closed
        // in the meantime stays closed; on failure the picker is dropped and the error is shown
        // instead.
        viewModelScope.coroutineScope.launch {
            runCatching {
                org.members().items
                    .filter { it.status == "active" }
                    .map { m ->
                        ManagerCandidate(
                            userId = m.id,
                            displayName = displayName(m.firstName, m.lastName, m.email),
                            position = m.position?.takeIf { it.isNotBlank() },
                            avatarUrl = absoluteUrl(org.baseUrl, m.avatarUrl),
                        )
                    }
            }.onSuccess { candidates ->
                _viewState.value = _viewState.value.copy(
                    picker = _viewState.value.picker?.copy(candidates = candidates, isLoadingCandidates = false),
                )
            }.onFailure { e ->
                _viewState.value =
                    _viewState.value.copy(picker = null, operationError = errorFrom(e))
            }
        }
    }

    fun toggleManager(userId: String) {
        val picker = _viewState.value.picker ?: return
        // Given selected [a, b], toggling a gives [b]; toggling c adds it only if canToggle
        // allows, otherwise the selection stays as it is.
        val selected = when {
            picker.isSelected(userId) -> picker.selected - userId
            picker.canToggle(userId) -> picker.selected + userId
            else -> picker.selected
        }
        _viewState.value = _viewState.value.copy(picker = picker.copy(selected = selected))
    }

    /** Сохраняем выбранных менеджеров участия. */
    fun saveManagers() {
        // The picker captured here supplies the participation id and selection for the request,
        // even if the state changes while the request is in flight.
        val picker = _viewState.value.picker
        if (picker == null || !picker.canSave) return
        trackTap("save_managers")
        _viewState.value = _viewState.value.copy(picker = picker.copy(isSaving = true), operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.setManagers(picker.participationId, picker.selected) }
                .onSuccess { managers ->
                    analytics.action("managers_saved", mapOf("count" to managers.size))
                    // The state is re-read after the call returns. If the list isn't loaded or no
                    // longer holds the participation, content is left as it is, but the picker
                    // still closes.
                    val state = _viewState.value
                    val updated = state.content.dataOrNull
                        ?.firstOrNull { it.id == picker.participationId }
                        ?.let { item ->
                            val domainManagers = managers.map { m -> m.toDomain(org.baseUrl) }
                            // Two managers give "Ann, Bob"; an empty list gives a blank string,
                            // which becomes a null managersLine.
                            val summary = domainManagers.joinToString(", ") { m -> m.displayName }
                            item.copy(
                                managers = domainManagers,
                                managersLine = summary.takeIf { s -> s.isNotBlank() },
                            )
                        }
                    _viewState.value = state.copy(
                        content = if (updated != null) replace(state.content, updated) else state.content,
                        picker = null,
                    )
                }.onFailure { e ->
                    _viewState.value = _viewState.value.copy(
                        picker = _viewState.value.picker?.copy(isSaving = false),
                        operationError = errorFrom(e),
                    )
                }
        }
    }

    fun closePicker() {
        _viewState.value = _viewState.value.copy(picker = null)
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    /**
     * Content without data is returned as is; otherwise a Ready list is built with the item of the
     * same id swapped in and the others kept in order.
     */
    private fun replace(content: Content<List<ParticipationItem>>, item: ParticipationItem): Content<List<ParticipationItem>> {
        val items = content.dataOrNull ?: return content
        return Content.Ready(items.map { if (it.id == item.id) item else it })
    }

    /**
     * Called at construction and again on every language change, so each label follows the current
     * locale.
     */
    private fun buildLabels() = AccessLabels(
        title = resources.string(AppString.NavAccess),
        subtitle = resources.string(AppString.AccessSubtitle),
        empty = resources.string(AppString.AccessEmpty),
        statusRequested = resources.string(AppString.AccessRequested),
        statusGranted = resources.string(AppString.AccessGranted),
        managersTitle = resources.string(AppString.AccessManagersTitle),
        addManager = resources.string(AppString.AccessAddManager),
        noCandidates = resources.string(AppString.AccessNoCandidates),
        save = resources.string(AppString.ActionSave),
        cancel = resources.string(AppString.ActionCancel),
        retry = resources.string(AppString.Retry),
        dismiss = resources.string(AppString.ActionClose),
    )
}
