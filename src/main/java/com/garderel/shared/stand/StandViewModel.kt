/*
 * Keeps one StandUiState in a MutableStateFlow and exposes it read-only as viewState for the stand
 * screen. start records the participation id and calls reload, which fetches the stand and maps
 * the StandDto through toStand and toMaterial into Content.Ready or Content.Failed. Manager
 * actions mark a material or the upload as busy, then pass a repository call to run, which swaps
 * in the returned stand and clears those flags. participationId is the shared state: the material
 * and description actions return early until start has set it, and reload checks it again to drop
 * stale responses. A language change rebuilds the labels and reloads.
 */
package com.garderel.shared.stand

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.StandsRepository
import com.garderel.data.dto.StandDto
import com.garderel.data.dto.StandMaterialDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.exhibitions.formatDateRange
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The stand screen: stand details and description, the managers list,
 * and the material editor for managers.
 */
class StandViewModel(
    private val stands: StandsRepository,
) : LocalizedViewModel() {

    /**
     * The no-argument constructor resolves StandsRepository from the global Koin container.
     */
    constructor() : this(KoinPlatform.getKoin().get())

    /**
     * Declared before _viewState because that initializer calls buildLabels, which reads
     * resources; property initializers run in source order.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(StandUiState(labels = buildLabels()))
    val viewState: StateFlow<StandUiState> = _viewState.asStateFlow()

    /**
     * Null until start; compared after each fetch so a response for a previously shown stand is
     * ignored.
     */
    private var participationId: String? = null

    override val screenName = "stand"

    init {
        trackScreen()
        // Re-load on language change so the localized label pack refreshes too.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            // Reloading also re-formats exhibitionDates, since toStand reads the current language
            // code; before start there is nothing to reload.
            if (participationId != null) reload()
        }
    }

    /** Loads this participation's stand; safe to call again for another stand. */
    fun start(participationId: String, tab: StandTab = StandTab.ABOUT) {
        // A repeat call with the same id keeps the current content and ignores the tab argument.
        if (this.participationId == participationId) return
        this.participationId = participationId
        // A new stand shows Loading and its requested tab before the fetch completes.
        _viewState.value = _viewState.value.copy(content = Content.Loading, tab = tab)
        reload()
    }

    fun setTab(tab: StandTab) {
        if (_viewState.value.tab == tab) return
        // For example, StandTab.ABOUT is tracked as "stand_tab_about"; the guard above keeps
        // re-selecting a tab from logging a tap.
        trackTap("stand_tab_${tab.name.lowercase()}")
        _viewState.value = _viewState.value.copy(tab = tab)
    }

    /**
     * Retry does not reset content to Loading, so a Failed state stays visible until the new
     * response replaces it.
     */
    fun retry() = reload()

    /** A picked upload failed to prepare (too large to process / read failure). */
    fun reportUploadError(tooLarge: Boolean) {
        // Only sets the banner error; content and busy flags are left as they are.
        _viewState.value = _viewState.value.copy(
            operationError = UiError(
                resources.string(
                    if (tooLarge) AppString.UploadFileTooLarge else AppString.UploadPreparationFailed,
                ),
            ),
        )
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    /** Managers: toggle a catalog material on/off the stand. */
    fun setOnStand(materialId: String, onStand: Boolean) {
        val id = participationId ?: return
        // Only one material can be toggled at a time; a tap on any material while one is busy is
        // ignored.
        if (_viewState.value.busyMaterialId != null) return
        trackTap(if (onStand) "stand_material_show" else "stand_material_hide")
        _viewState.value = _viewState.value.copy(busyMaterialId = materialId, operationError = null)
        // run keeps its default uploading = false here, so an upload in progress keeps its spinner
        // when this toggle finishes.
        run { stands.setOnStand(id, materialId, onStand) }
    }

    /** Managers: upload a file to the stand materials. */
    fun uploadMaterial(bytes: ByteArray, fileName: String, mimeType: String, title: String? = null) {
        val id = participationId ?: return
        // The uploading flag is shared with addLink, so an upload and a link add cannot run at
        // once.
        if (_viewState.value.uploading) return
        trackTap("stand_material_upload")
        _viewState.value = _viewState.value.copy(uploading = true, operationError = null)
        // Passing uploading = true makes run clear the uploading flag on both success and failure.
        run(uploading = true) {
            stands.uploadMaterial(
                participationId = id,
                bytes = bytes,
                fileName = fileName,
                mimeType = mimeType,
                title = title,
            )
        }
    }

    /** Managers: add a link material. */
    fun addLink(title: String, url: String) {
        val id = participationId ?: return
        if (_viewState.value.uploading) return
        trackTap("stand_material_link")
        _viewState.value = _viewState.value.copy(uploading = true, operationError = null)
        // Title and URL are trimmed before sending; no further validation happens here.
        run(uploading = true) { stands.addLink(id, title.trim(), url.trim()) }
    }

    /** Managers: rename a material title. */
    fun renameMaterial(materialId: String, title: String) {
        val id = participationId ?: return
        // A blank title is ignored silently, with no error shown.
        if (title.isBlank()) return
        trackTap("stand_material_rename")
        _viewState.value = _viewState.value.copy(busyMaterialId = materialId, operationError = null)
        run { stands.renameMaterial(id, materialId, title.trim()) }
    }

    /** Managers: switch a material between contacts-only and public visibility. */
    fun setPrivate(materialId: String, isPrivate: Boolean) {
        val id = participationId ?: return
        trackTap(if (isPrivate) "stand_material_private" else "stand_material_public")
        _viewState.value = _viewState.value.copy(busyMaterialId = materialId, operationError = null)
        // The boolean maps to the visibility strings "contacts" and "public"; toMaterial reads
        // "contacts" back as isPrivate.
        run { stands.setVisibility(id, materialId, if (isPrivate) "contacts" else "public") }
    }

    /** Managers: delete a material from the stand. */
    fun deleteMaterial(materialId: String) {
        val id = participationId ?: return
        if (_viewState.value.busyMaterialId != null) return
        trackTap("stand_material_delete")
        _viewState.value = _viewState.value.copy(busyMaterialId = materialId, operationError = null)
        run { stands.deleteMaterial(id, materialId) }
    }

    /** Inline description edit. */
    fun saveDescription(description: String) {
        val id = participationId ?: return
        trackTap("stand_description")
        // No busy flag is set for a description save; a failure appears as operationError and the
        // old description stays.
        run { stands.updateDescription(id, description) }
    }

    private fun reload() {
        val id = participationId ?: return
        viewModelScope.coroutineScope.launch {
            val result = runCatching { stands.stand(id) }
            // A response for a stand that is no longer current is dropped.
            if (participationId != id) return@launch
            // A failed reload replaces any stand already shown with Content.Failed, not just an
            // error banner.
            result
                .onSuccess { dto -> _viewState.value = _viewState.value.copy(content = Content.Ready(dto.toStand())) }
                .onFailure { _viewState.value = _viewState.value.copy(content = Content.Failed(errorFrom(it))) }
        }
    }

    /**
     * Shared completion path for edits: block returns the whole stand after the change, and that
     * server copy replaces content instead of patching the old one locally.
     */
    private fun run(uploading: Boolean = false, block: suspend () -> StandDto) {
        viewModelScope.coroutineScope.launch {
            runCatching { block() }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        content = Content.Ready(dto.toStand()),
                        busyMaterialId = null,
                        uploading = if (uploading) false else _viewState.value.uploading,
                    )
                }
                .onFailure {
                    // On failure, content is left unchanged, so the screen still shows the state
                    // from before the edit.
                    _viewState.value = _viewState.value.copy(
                        busyMaterialId = null,
                        uploading = if (uploading) false else _viewState.value.uploading,
                        operationError = errorFrom(it),
                    )
                }
        }
    }

    /**
     * Relative logo, cover and avatar URLs are resolved against stands.baseUrl, and blank
     * descriptions and positions become null. A manager's name joins the non-blank parts: first
     * name "A" with last name "  " gives "A", and if both are blank or null the dash placeholder
     * is used.
     */
    private fun StandDto.toStand() = Stand(
        participationId = participationId,
        companyId = company.id,
        companyName = company.name,
        companyLogoUrl = absoluteUrl(stands.baseUrl, company.logoUrl),
        exhibitionId = exhibition.id,
        exhibitionName = exhibition.name,
        exhibitionDates = formatDateRange(
            exhibition.startDate,
            exhibition.endDate,
            resources.language.value.code,
        ),
        exhibitionCity = exhibition.city,
        coverUrl = absoluteUrl(stands.baseUrl, exhibition.coverUrl),
        standDescription = description?.takeIf { it.isNotBlank() },
        isMine = isMine,
        canManage = canManage,
        materials = materials.map { it.toMaterial(stands.baseUrl) },
        managers = managers.map { m ->
            StandManager(
                userId = m.userId,
                displayName = listOfNotNull(m.firstName, m.lastName)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { "\u2014" },
                position = m.position?.takeIf { it.isNotBlank() },
                avatarUrl = absoluteUrl(stands.baseUrl, m.avatarUrl),
            )
        },
    )

    /**
     * sizeBytes arrives as a string; a null or non-numeric value gives no size label. Only
     * visibility exactly equal to "contacts" counts as private.
     */
    private fun StandMaterialDto.toMaterial(base: String) = StandMaterial(
        id = id,
        title = title,
        kind = kind,
        url = absoluteUrl(base, url),
        sizeLabel = sizeBytes?.toLongOrNull()?.let { fileSize(it) },
        standOnly = standOnly,
        onStand = onStand,
        locked = locked,
        isPrivate = visibility == "contacts",
    )

    /**
     * Values are truncated, not rounded: 500 bytes gives "0 KB", 1536 gives "1 KB", 1572864 (1536
     * KB) gives "1.5 MB" and 5242880 gives "5.0 MB". Zero or negative sizes return null, so no
     * label is shown.
     */
    private fun fileSize(bytes: Long): String? {
        if (bytes <= 0) return null
        val kb = bytes / 1024.0
        return if (kb < 1024) "${kb.toInt()} KB" else "${((kb / 1024.0) * 10).toInt() / 10.0} MB"
    }

    /**
     * Each label is looked up through resources at call time, so calling this again after a
     * language change picks up the new language; privateNote and makePrivate use the same string.
     */
    private fun buildLabels(): StandLabels {
        fun s(id: AppString) = resources.string(id)
        return StandLabels(
            title = s(AppString.StandTitle),
            tabAbout = s(AppString.StandTabAbout),
            tabMaterials = s(AppString.StandTabMaterials),
            materialsEmpty = s(AppString.StandMaterialsEmpty),
            sectionStandOnly = s(AppString.StandSectionStandOnly),
            sectionCatalog = s(AppString.StandSectionCatalog),
            sectionHidden = s(AppString.StandSectionHidden),
            lockedHint = s(AppString.StandLockedHint),
            privateNote = s(AppString.MaterialsVisibilityContacts),
            makePrivate = s(AppString.MaterialsVisibilityContacts),
            makePublic = s(AppString.MaterialsVisibilityPublic),
            visibilityHint = s(AppString.MaterialsVisibilityHint),
            onStand = s(AppString.StandOnStand),
            hideAction = s(AppString.StandHideAction),
            showAction = s(AppString.StandShowAction),
            hiddenHint = s(AppString.StandHiddenHint),
            add = s(AppString.MaterialsAddAction),
            upload = s(AppString.MaterialsUpload),
            takePhoto = s(AppString.MaterialsTakePhoto),
            fromGallery = s(AppString.ChatAttachGallery),
            fromFiles = s(AppString.ChatAttachFile),
            addLink = s(AppString.MaterialsAddLink),
            uploading = s(AppString.MaterialsUploading),
            linkTitleHint = s(AppString.MaterialsLinkTitleHint),
            linkUrlHint = s(AppString.MaterialsLinkUrlHint),
            cancel = s(AppString.ActionCancel),
            open = s(AppString.MaterialsOpen),
            rename = s(AppString.MaterialsRename),
            deleteAction = s(AppString.ActionDelete),
            descriptionTitle = s(AppString.StandDescriptionTitle),
            descriptionEmpty = s(AppString.StandDescriptionEmpty),
            managersTitle = s(AppString.StandManagersTitle),
            save = s(AppString.ActionSave),
            retry = s(AppString.Retry),
        )
    }
}
