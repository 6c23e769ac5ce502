/*
 * Drives an organization profile screen. It loads the user's organization through the repository,
 * maps it into a display model in the current language, and, when the server marks it editable,
 * lets the user edit text fields, pick up to MAX_CATEGORIES categories, and upload or delete the
 * logo and banner. All screen state lives in one MutableStateFlow, and every handler replaces it
 * with a modified copy. lastDto keeps the latest server response so that language changes and
 * startEdit can rebuild from it without refetching. Save, upload and delete run in the view
 * model's coroutine scope; each sets its busy flag before launching and clears it on success or
 * failure, putting any error into operationError.
 */
package com.garderel.shared.profile

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.OrgRepository
import com.garderel.data.dto.OrganizationDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.images.imageCropLabels
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The organization of the signed-in user: a read-only card, with editing gated on
 * [OrganizationDto.canEdit].
 */
class OrganizationViewModel(private val org: OrgRepository) : LocalizedViewModel() {

    override val screenName: String = "organization"

    /**
     * The no-argument constructor resolves the repository from the global Koin container, so Koin
     * must already be started when this view model is created this way.
     */
    constructor() : this(KoinPlatform.getKoin().get())

    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()

    /**
     * resources is declared above this property, so it is initialized before buildLabels runs
     * here. Moving this declaration above resources would call buildLabels while resources is
     * still unset.
     */
    private val _viewState = MutableStateFlow(OrganizationUiState(labels = buildLabels()))
    val viewState: StateFlow<OrganizationUiState> = _viewState.asStateFlow()

    /**
     * Holds the most recent dto returned by any repository call. It is null until the first
     * successful load, and startEdit does nothing while it is null.
     */
    private var lastDto: OrganizationDto? = null

    init {
        trackScreen()
        // When no dto has loaded yet, content is left as it was, for example Loading or Failed,
        // because there is nothing to re-map.
        onLanguageChange {
            // Re-map already-loaded name/description/category labels; the category catalog (for the
            // picker) is re-fetched in the new language only if the user is mid-edit.
            _viewState.value = _viewState.value.copy(
                labels = buildLabels(),
                categoriesCounter = counterText(_viewState.value.selectedCategoryIds.size),
                content = lastDto?.let { Content.Ready(it.toInfo()) } ?: _viewState.value.content,
            )
            if (_viewState.value.isEditing) loadCategories()
        }
        load()
    }

    private fun buildLabels() = OrganizationLabels(
        crop = resources.imageCropLabels(),
        title = resources.string(AppString.MyOrganization),
        nameHint = resources.string(AppString.FieldOrganizationName),
        innLabel = resources.string(AppString.FieldInn),
        cityHint = resources.string(AppString.FieldCity),
        phoneHint = resources.string(AppString.FieldPhone),
        websiteHint = resources.string(AppString.FieldWebsite),
        descriptionHint = resources.string(AppString.FieldDescription),
        categoriesTitle = resources.string(AppString.OrgCategories),
        categoriesMaxHint = resources.string(AppString.OrgCategoriesMaxHint),
        categoryAdd = resources.string(AppString.OrgCategoryAdd),
        categorySearch = resources.string(AppString.OrgCategorySearch),
        categoryEmpty = resources.string(AppString.OrgCategoryEmpty),
        edit = resources.string(AppString.ActionEdit),
        save = resources.string(AppString.ActionSave),
        cancel = resources.string(AppString.ActionCancel),
        changeLogo = resources.string(AppString.ChangeLogo),
        bannerTitle = resources.string(AppString.OrgBannerTitle),
        bannerDelete = resources.string(AppString.OrgBannerDelete),
        logoDelete = resources.string(AppString.OrgLogoDelete),
        bannerUpload = resources.string(AppString.OrgBannerUpload),
        saved = resources.string(AppString.SavedNotice),
        retry = resources.string(AppString.Retry),
        dismiss = resources.string(AppString.ActionClose),
    )

    /** Re-fetches the organization, re-syncing read-mode content (without clobbering an open edit). */
    fun load() {
        // The dto is stored in lastDto before mapping. A Ready result carries the raw dto, which
        // is converted with toInfo in the current language, while Loading and Failed pass through.
        // The transform replaces only content, so form and isEditing stay as they were.
        loadInto(_viewState, load = { org.myOrganization().also { lastDto = it } }) { content ->
            copy(
                content = when (content) {
                    is Content.Ready -> Content.Ready(content.data.toInfo())
                    is Content.Loading -> Content.Loading
                    is Content.Failed -> content
                },
            )
        }
    }

    /** Enters edit mode pre-filled from the loaded dto and fetches the category catalog. */
    fun startEdit() {
        // Both guards are silent: with no loaded dto, or with canEdit false, the call simply
        // returns and the screen stays in read mode.
        val dto = lastDto ?: return
        if (!dto.canEdit) return
        // Selected ids keep the order of the dto's categories, and the counter is built from their
        // count.
        val ids = dto.categories.map { it.id }
        _viewState.value = _viewState.value.copy(
            isEditing = true,
            form = OrganizationFormState(
                name = Field(dto.name),
                city = Field(dto.city.orEmpty()),
                phone = Field(dto.phone.orEmpty()),
                website = Field(dto.website.orEmpty()),
                description = Field(dto.description.orEmpty()),
            ),
            selectedCategoryIds = ids,
            categoriesCounter = counterText(ids.size),
            categoryQuery = "",
            justSaved = false,
            operationError = null,
        )
        // The catalog is fetched after the editing state is written, so categoriesLoading is set
        // on the state that is already in edit mode.
        loadCategories()
    }

    /** Exits edit mode without saving. */
    fun cancelEdit() {
        // form and selectedCategoryIds stay in state, but the next startEdit overwrites them from
        // lastDto, so unsaved edits are discarded.
        _viewState.value = _viewState.value.copy(isEditing = false, operationError = null)
    }

    /**
     * Each field handler goes through onFieldChange, which also clears operationError, so typing
     * dismisses a previous save failure.
     */
    fun onNameChange(value: String) = onFieldChange { copy(name = Field(value)) }
    fun onCityChange(value: String) = onFieldChange { copy(city = Field(value)) }
    fun onPhoneChange(value: String) = onFieldChange { copy(phone = Field(value)) }
    fun onWebsiteChange(value: String) = onFieldChange { copy(website = Field(value)) }
    fun onDescriptionChange(value: String) = onFieldChange { copy(description = Field(value)) }

    /** Filters the loaded category catalog in the category picker. */
    fun onCategoryQueryChange(value: String) {
        // Only the query is stored. allCategories is not changed here.
        _viewState.value = _viewState.value.copy(categoryQuery = value)
    }

    /** Retries the category-catalog fetch after a load failure. */
    fun retryCategories() = loadCategories()

    /** Toggles a category; adding is ignored once [MAX_CATEGORIES] are selected. */
    fun toggleCategory(id: String) {
        // Toggles are ignored while a save is in flight, so the displayed selection keeps matching
        // the ids that save captured in its snapshot.
        if (_viewState.value.isSaving) return
        val current = _viewState.value.selectedCategoryIds
        // With five ids [a,b,c,d,e], toggling f leaves the list unchanged and toggling c gives
        // [a,b,d,e]. Removal drops the first matching id.
        val updated = when {
            id in current -> current - id
            current.size >= MAX_CATEGORIES -> current
            else -> current + id
        }
        _viewState.value = _viewState.value.copy(
            selectedCategoryIds = updated,
            categoriesCounter = counterText(updated.size),
        )
    }

    /** Surfaces an upload failure raised before a network call. */
    fun reportUploadError(tooLarge: Boolean) {
        // Only the error message is set. No busy flag is touched, because this failure happens
        // before any upload starts.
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

    /** Saves the edit and returns to read mode with the freshly-saved organization. */
    fun save() {
        // The tap is recorded before the canSubmit check, so rejected taps are counted too.
        trackTap("save_organization")
        val state = _viewState.value
        if (!state.canSubmit) return
        // isSaving is set before the coroutine launches, and toggleCategory checks it to block
        // changes during the request.
        _viewState.value = _viewState.value.copy(isSaving = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            // The request uses the snapshot read into state, not later edits. Every text value is
            // trimmed, so " Acme " is sent as "Acme", and empty optional fields are sent as empty
            // strings.
            runCatching {
                org.updateOrganization(
                    name = state.form.name.value.trim(),
                    city = state.form.city.value.trim(),
                    phone = state.form.phone.value.trim(),
                    website = state.form.website.value.trim(),
                    description = state.form.description.value.trim(),
                    categoryIds = state.selectedCategoryIds,
                ).also { lastDto = it }
            }.onSuccess { dto ->
                _viewState.value = _viewState.value.copy(
                    isEditing = false,
                    isSaving = false,
                    content = Content.Ready(dto.toInfo()),
                    justSaved = true,
                )
            }.onFailure { throwable ->
                _viewState.value = _viewState.value.copy(isSaving = false, operationError = errorFrom(throwable))
            }
        }
    }

    /** Uploads a new organization logo and refreshes the card. */
    fun uploadLogo(bytes: ByteArray, fileName: String, mimeType: String) {
        // The analytics action is recorded before the busy check, so it fires even when the call
        // is ignored because an upload is already running.
        analytics.action("logo_uploaded")
        if (_viewState.value.isUploadingLogo) return
        // isUploadingLogo is shared by uploadLogo and deleteLogo, so either one blocks the other
        // until it finishes.
        _viewState.value = _viewState.value.copy(isUploadingLogo = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.uploadLogo(bytes, fileName, mimeType).also { lastDto = it } }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        isUploadingLogo = false,
                        content = Content.Ready(dto.toInfo()),
                    )
                }
                .onFailure { throwable ->
                    _viewState.value = _viewState.value.copy(
                        isUploadingLogo = false,
                        operationError = errorFrom(throwable),
                    )
                }
        }
    }

    /** Removes the organization logo and refreshes the card. */
    fun deleteLogo() {
        // Unlike uploadLogo, the busy check comes first, so an ignored delete records no tap.
        if (_viewState.value.isUploadingLogo) return
        trackTap("logo_delete")
        _viewState.value = _viewState.value.copy(isUploadingLogo = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.deleteLogo().also { lastDto = it } }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        isUploadingLogo = false,
                        content = Content.Ready(dto.toInfo()),
                    )
                }
                .onFailure { throwable ->
                    _viewState.value = _viewState.value.copy(
                        isUploadingLogo = false,
                        operationError = errorFrom(throwable),
                    )
                }
        }
    }

    /** Uploads the organization banner. */
    fun uploadBanner(bytes: ByteArray, fileName: String, mimeType: String) {
        // isBannerBusy is separate from the logo flag, so a banner operation and a logo operation
        // can run at the same time. Banner upload and delete block each other.
        if (_viewState.value.isBannerBusy) return
        trackTap("banner_upload")
        _viewState.value = _viewState.value.copy(isBannerBusy = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.uploadBanner(bytes, fileName, mimeType).also { lastDto = it } }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        isBannerBusy = false,
                        content = Content.Ready(dto.toInfo()),
                    )
                }
                .onFailure { throwable ->
                    _viewState.value = _viewState.value.copy(
                        isBannerBusy = false,
                        operationError = errorFrom(throwable),
                    )
                }
        }
    }

    /** Removes the organization banner. */
    fun deleteBanner() {
        // On success, content is rebuilt from the dto the server returns, and that dto also
        // becomes lastDto.
        if (_viewState.value.isBannerBusy) return
        trackTap("banner_delete")
        _viewState.value = _viewState.value.copy(isBannerBusy = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.deleteBanner().also { lastDto = it } }
                .onSuccess { dto ->
                    _viewState.value = _viewState.value.copy(
                        isBannerBusy = false,
                        content = Content.Ready(dto.toInfo()),
                    )
                }
                .onFailure { throwable ->
                    _viewState.value = _viewState.value.copy(
                        isBannerBusy = false,
                        operationError = errorFrom(throwable),
                    )
                }
        }
    }

    /**
     * The language code is read when the request starts. On failure categoryError is set and the
     * previously loaded allCategories list is kept. On success the list is replaced with id and
     * name chips.
     */
    private fun loadCategories() {
        _viewState.value = _viewState.value.copy(categoriesLoading = true, categoryError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.categories(resources.language.value.code) }
                .onSuccess { categories ->
                    _viewState.value = _viewState.value.copy(
                        categoriesLoading = false,
                        allCategories = categories.map { OrgCategoryChip(it.id, it.name) },
                    )
                }
                .onFailure { throwable ->
                    _viewState.value = _viewState.value.copy(
                        categoriesLoading = false,
                        categoryError = errorFrom(throwable),
                    )
                }
        }
    }

    /**
     * Applies the transform to the current form and clears operationError in the same state write.
     */
    private fun onFieldChange(transform: OrganizationFormState.() -> OrganizationFormState) {
        _viewState.value = _viewState.value.copy(form = _viewState.value.form.transform(), operationError = null)
    }

    /**
     * The count is passed as a string argument, so three selected categories format the counter
     * resource with "3".
     */
    private fun counterText(selected: Int) = resources.string(AppString.OrgCategoriesCounter, selected.toString())

    companion object {
        // Upper bound enforced by toggleCategory. Already-saved dtos with more categories are
        // still loaded into the selection by startEdit.
        const val MAX_CATEGORIES = 5
    }

    /**
     * Blank optional strings become null, so " " for a city is treated as absent. Logo and banner
     * paths are resolved against the repository's baseUrl. A category name is taken from the
     * current language, then "ru", then the slug: with language "en" and only a "ru" translation
     * the chip shows the "ru" text, and with no translations it shows the slug.
     */
    private fun OrganizationDto.toInfo(): OrganizationInfo {
        val lang = resources.language.value.code
        return OrganizationInfo(
            name = name,
            inn = inn?.takeIf { it.isNotBlank() },
            logoUrl = absoluteUrl(org.baseUrl, logoUrl),
            logoIsCustom = logoIsCustom,
            bannerUrl = absoluteUrl(org.baseUrl, bannerUrl),
            bannerIsCustom = bannerIsCustom,
            city = city?.takeIf { it.isNotBlank() },
            phone = phone?.takeIf { it.isNotBlank() },
            website = website?.takeIf { it.isNotBlank() },
            description = description?.takeIf { it.isNotBlank() },
            categories = categories.map { category ->
                OrgCategoryChip(
                    id = category.id,
                    name = category.translations?.get(lang) ?: category.translations?.get("ru")
                        ?: category.slug,
                )
            },
            canEdit = canEdit,
        )
    }
}
