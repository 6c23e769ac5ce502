/*
 * Drives the company materials screen from one state flow that each action copies and replaces.
 * Loading the list and each action (upload, link, rename, visibility change, removal) run in a
 * coroutine on the view model scope. Before launching, an action sets a guard flag: uploading for
 * uploads and links, busyId for row edits and removal. On completion it either rewrites the item
 * list in place or records an operation error, leaving the list visible. A language change
 * rebuilds the labels and refetches the list so the per-item visibility text follows the new
 * language.
 */
package com.garderel.shared.materials

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.MaterialsRepository
import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Company materials with visibility: list, upload, external links, rename, visibility
 * changes and removal. Labels resolve through [ResourceProvider].
 */
class MaterialsViewModel(private val materials: MaterialsRepository) : LocalizedViewModel() {

    /**
     * Must be declared before _viewState, because properties initialise in order and buildLabels
     * reads resources while building the initial state.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(
        MaterialsUiState(labels = buildLabels()),
    )
    val viewState: StateFlow<MaterialsUiState> = _viewState.asStateFlow()

    override val screenName: String = "materials"

    init {
        trackScreen()
        // Reloads without a skeleton, so the current rows stay on screen until the refetched list
        // arrives with visibility labels in the new language.
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()); reload(false) }
        // The first load and retry show Content.Loading until the list returns.
        reload(true)
    }

    fun retry() = reload(true)

    /** Show a local error when a picked file could not be prepared for upload. */
    fun reportUploadError(tooLarge: Boolean) {
        // Only operationError changes, so the loaded list and any upload flags stay as they are.
        _viewState.value = _viewState.value.copy(
            operationError = UiError(resources.string(if (tooLarge) AppString.UploadFileTooLarge else AppString.UploadPreparationFailed)),
        )
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    /** Upload [bytes] as a new material. */
    fun upload(bytes: ByteArray, fileName: String, mimeType: String, visibility: MaterialVisibility = MaterialVisibility.PUBLIC) {
        // Uploads and links share the uploading flag, so only one of either runs at a time and
        // later calls are dropped.
        if (_viewState.value.uploading) return
        trackTap("material_upload")
        // Progress restarts at 0 for each upload and returns to 0 on success or failure.
        _viewState.value = _viewState.value.copy(uploading = true, uploadProgress = 0f, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching {
                // Each progress callback writes straight into the state. On success the new item
                // is put before the items present at completion time, so rows changed during the
                // upload are kept.
                materials.upload(bytes, fileName, mimeType, visibility = visibility.wire) { progress ->
                    _viewState.value = _viewState.value.copy(uploadProgress = progress)
                }
            }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(content = Content.Ready(listOf(dto.toItem()) + _viewState.value.items), uploading = false, uploadProgress = 0f)
                }
                .onFailure { _viewState.value = _viewState.value.copy(uploading = false, uploadProgress = 0f, operationError = errorFrom(it)) }
        }
    }

    /** Attach an external link (title + URL). */
    fun addLink(title: String, url: String, visibility: MaterialVisibility = MaterialVisibility.PUBLIC) {
        val cleanTitle = title.trim()
        val cleanUrl = url.trim()
        // Input that is blank after trimming, such as "  ", is ignored without setting an error.
        if (cleanTitle.isEmpty() || cleanUrl.isEmpty() || _viewState.value.uploading) return
        trackTap("material_link")
        // Links reuse the uploading flag but never touch uploadProgress.
        _viewState.value = _viewState.value.copy(uploading = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { materials.addLink(cleanTitle, cleanUrl, visibility.wire) }
                .onSuccess { dto -> _viewState.value = _viewState.value.copy(content = Content.Ready(listOf(dto.toItem()) + _viewState.value.items), uploading = false) }
                .onFailure { _viewState.value = _viewState.value.copy(uploading = false, operationError = errorFrom(it)) }
        }
    }

    fun rename(id: String, title: String) {
        val clean = title.trim()
        // A blank title after trimming is dropped, and no request is sent.
        if (clean.isEmpty()) return
        patch(id) { materials.update(id, clean) }
    }

    /**
     * Only the visibility argument is passed, so the title is not part of this request.
     */
    fun setVisibility(id: String, visibility: MaterialVisibility) = patch(id) { materials.update(id, visibility = visibility.wire) }

    fun remove(id: String) {
        // busyId is shared with patch, so while any rename, visibility change or removal is
        // running, further row actions are ignored.
        if (_viewState.value.busyId != null) return
        trackTap("material_delete")
        _viewState.value = _viewState.value.copy(busyId = id, operationError = null)
        viewModelScope.coroutineScope.launch {
            // On success the row with this id is filtered out of the current list.
            runCatching { materials.remove(id) }
                .onSuccess { _viewState.value = _viewState.value.copy(content = Content.Ready(_viewState.value.items.filterNot { it.id == id }), busyId = null) }
                .onFailure { _viewState.value = _viewState.value.copy(busyId = null, operationError = errorFrom(it)) }
        }
    }

    /** Run a single-material update and swap the row in place. */
    private fun patch(id: String, block: suspend () -> CompanyMaterialDto) {
        // No trackTap here, unlike remove.
        if (_viewState.value.busyId != null) return
        _viewState.value = _viewState.value.copy(busyId = id, operationError = null)
        viewModelScope.coroutineScope.launch {
            // On success the returned row replaces the one with the same id. If that id is no
            // longer listed, the list is left unchanged.
            runCatching { block() }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        content = Content.Ready(_viewState.value.items.map { if (it.id == id) dto.toItem() else it }),
                        busyId = null,
                    )
                }
                .onFailure { _viewState.value = _viewState.value.copy(busyId = null, operationError = errorFrom(it)) }
        }
    }

    private fun reload(showSkeleton: Boolean) {
        // Without a skeleton the old content stays until this fetch finishes. There is no guard,
        // so overlapping reloads each write their result.
        if (showSkeleton) _viewState.value = _viewState.value.copy(content = Content.Loading)
        viewModelScope.coroutineScope.launch {
            // A failed fetch replaces the whole content with Content.Failed, unlike action errors,
            // which go to operationError.
            runCatching { materials.list() }
                .onSuccess { list ->
                    _viewState.value = _viewState.value.copy(content = Content.Ready(list.map { it.toItem() }))
                }
                .onFailure { e -> _viewState.value = _viewState.value.copy(content = Content.Failed(errorFrom(e))) }
        }
    }

    /** DTO → UI model, resolving linked files against the configured base URL. */
    private fun CompanyMaterialDto.toItem() = MaterialItem(
        id = id,
        title = title,
        kind = kind,
        sizeLabel = sizeBytes?.toLongOrNull()?.fileSize(),
        url = absoluteUrl(materials.baseUrl, url),
        visibility = MaterialVisibility.fromWire(visibility),
        visibilityLabel = when (MaterialVisibility.fromWire(visibility)) {
            // The label is resolved once per item when it is converted, which is why a language
            // change must rebuild the items.
            MaterialVisibility.PUBLIC -> resources.string(AppString.MaterialsVisibilityPublic)
            MaterialVisibility.CONTACTS -> resources.string(AppString.MaterialsVisibilityContacts)
        },
    )

    /**
     * A size that is missing, non-numeric or zero or below gives no label. For example, 512 bytes
     * is 0.5 KB, truncated to 0 and raised to "1 KB". 5,000,000 bytes is about 4882.8 KB, which
     * becomes 4.768 MB, then 47 after ×10 and toInt, and so "4.7 MB". MB values are truncated to
     * one decimal, not rounded.
     */
    private fun Long.fileSize(): String? {
        if (this <= 0) return null
        val kb = this / 1024.0
        return if (kb < 1024) "${kb.toInt().coerceAtLeast(1)} KB"
        else "${(kb / 1024 * 10).toInt() / 10.0} MB"
    }

    /**
     * Runs while the initial state is built and again on each language change, reading every label
     * afresh from resources.
     */
    private fun buildLabels() = MaterialsLabels(
        title = resources.string(AppString.MaterialsTitle),
        open = resources.string(AppString.MaterialsOpen),
        upload = resources.string(AppString.MaterialsUpload),
        add = resources.string(AppString.MaterialsAddAction),
        takePhoto = resources.string(AppString.MaterialsTakePhoto),
        fromGallery = resources.string(AppString.ChatAttachGallery),
        fromFiles = resources.string(AppString.ChatAttachFile),
        addLink = resources.string(AppString.MaterialsAddLink),
        rename = resources.string(AppString.MaterialsRename),
        deleteAction = resources.string(AppString.ActionDelete),
        cancel = resources.string(AppString.ActionCancel),
        save = resources.string(AppString.ActionSave),
        visibilityPublic = resources.string(AppString.MaterialsVisibilityPublic),
        visibilityContacts = resources.string(AppString.MaterialsVisibilityContacts),
        visibilityHint = resources.string(AppString.MaterialsVisibilityHint),
        uploading = resources.string(AppString.MaterialsUploading),
        linkUrlHint = resources.string(AppString.MaterialsLinkUrlHint),
        linkTitleHint = resources.string(AppString.MaterialsLinkTitleHint),
        manageHint = resources.string(AppString.MaterialsManageHint),
        empty = resources.string(AppString.CompanyMaterialsEmpty),
        retry = resources.string(AppString.Retry),
    )

    // Resolved from the root Koin scope.
    constructor() : this(KoinPlatform.getKoin().get())
}
