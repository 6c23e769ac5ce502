/*
 * Keeps the personal-info form, its status flags and localized labels in one state flow that the
 * screen reads through viewState. The first state is built from the current user's stored fields.
 * Labels are rebuilt on each language change, and the avatar URL follows every emission of the
 * user flow. Field edits swap in a new form and clear the saved notice and any error. save and
 * uploadAvatar set a busy flag, run the repository call in a coroutine, then clear the flag and
 * record either success or an error.
 */
package com.garderel.shared.profile

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.images.imageCropLabels
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PersonalInfoViewModel(
    private val auth: AuthRepository,
) : LocalizedViewModel() {

    /**
     * Resolves the repository from the global Koin container, so Koin must already be started when
     * this constructor runs.
     */
    constructor() : this(KoinPlatform.getKoin().get())

    override val screenName = "personal_info"

    /**
     * Declared above _viewState on purpose: property initializers run in order, and the initial
     * state calls buildLabels, which reads this field.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    /**
     * seedFromUser reads the user once here; later user emissions update only avatarUrl, never the
     * form fields.
     */
    private val _viewState = MutableStateFlow(
        viewModelScope,
        PersonalInfoUiState(labels = buildLabels()).seedFromUser(auth),
    )
    val viewState: StateFlow<PersonalInfoUiState> = _viewState.asStateFlow()

    init {
        trackScreen()
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
        }
        observe(auth.user) { user ->
            _viewState.value =
                _viewState.value.copy(avatarUrl = absoluteUrl(auth.baseUrl, user?.avatarUrl))
        }
    }

    fun onFirstNameChange(value: String) = updateField { it.copy(firstName = Field(value)) }

    fun onLastNameChange(value: String) = updateField { it.copy(lastName = Field(value)) }

    fun onPhoneChange(value: String) = updateField { it.copy(phone = Field(value)) }

    fun onPositionChange(value: String) = updateField { it.copy(position = Field(value)) }

    /**
     * Shows an upload error: the size message when the file is too large, otherwise the
     * generic preparation failure.
     */
    fun reportUploadError(tooLarge: Boolean) {
        _viewState.value = _viewState.value.copy(
            operationError = UiError(
                resources.string(
                    if (tooLarge) AppString.UploadFileTooLarge
                    else AppString.UploadPreparationFailed,
                ),
            ),
        )
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    fun save() {
        trackTap("save_profile")
        // The form is taken from this snapshot, so edits typed while the save runs are not sent.
        val current = _viewState.value
        // The tap is tracked before this check, so rejected taps are counted too.
        if (!current.canSubmit) return
        // Clearing justSaved and the error first keeps an old notice from showing while the new
        // save runs.
        _viewState.value = _viewState.value.copy(isSaving = true, justSaved = false, operationError = null)
        viewModelScope.coroutineScope.launch {
            val firstName = current.form.firstName.value.trim()
            val lastName = current.form.lastName.value.trim()
            val phone = current.form.phone.value.trim()
            val position = current.form.position.value.trim()
            runCatching { auth.updateProfile(firstName, lastName, phone, position) }
                .onSuccess { _viewState.value = _viewState.value.copy(isSaving = false, justSaved = true) }
                .onFailure {
                    // Copies from the live value rather than the snapshot, so edits made during
                    // the save are kept.
                    _viewState.value =
                        _viewState.value.copy(isSaving = false, operationError = errorFrom(it))
                }
        }
    }

    fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String) {
        // Logged before the busy check, so a repeated call during an upload is still recorded.
        analytics.action("avatar_uploaded")
        // Only one upload runs at a time; extra calls while busy are dropped, not queued.
        if (_viewState.value.isUploadingAvatar) return
        _viewState.value = _viewState.value.copy(isUploadingAvatar = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { auth.uploadAvatar(bytes, fileName, mimeType) }
                .onSuccess { _viewState.value = _viewState.value.copy(isUploadingAvatar = false) }
                .onFailure {
                    _viewState.value = _viewState.value.copy(
                        isUploadingAvatar = false,
                        operationError = errorFrom(it),
                    )
                }
        }
    }

    /**
     * Any edit clears justSaved and operationError, so the saved notice goes away as soon as the
     * form changes.
     */
    private inline fun updateField(reduce: (PersonalInfoForm) -> PersonalInfoForm) {
        val current = _viewState.value
        _viewState.value = current.copy(form = reduce(current.form), justSaved = false, operationError = null)
    }

    /**
     * Reads the strings for the current language on each call; it runs at construction and again
     * on every language change.
     */
    private fun buildLabels() = PersonalInfoLabels(
        crop = resources.imageCropLabels(),
        title = resources.string(AppString.PersonalDataTitle),
        firstNameHint = resources.string(AppString.FieldFirstName),
        lastNameHint = resources.string(AppString.FieldLastName),
        phoneHint = resources.string(AppString.FieldPhone),
        positionHint = resources.string(AppString.FieldPosition),
        save = resources.string(AppString.ActionSave),
        changePhoto = resources.string(AppString.ChangePhoto),
        saved = resources.string(AppString.SavedNotice),
        dismiss = resources.string(AppString.ActionClose),
    )
}

/**
 * With no user the state is returned unchanged. Missing name parts become empty fields: a user
 * whose lastName is null gets Field("").
 */
internal fun PersonalInfoUiState.seedFromUser(auth: AuthRepository): PersonalInfoUiState {
    val user = auth.user.value ?: return this
    return copy(
        form = PersonalInfoForm(
            firstName = Field(user.firstName.orEmpty()),
            lastName = Field(user.lastName.orEmpty()),
            phone = Field(user.phone.orEmpty()),
            position = Field(user.position.orEmpty()),
        ),
    )
}
