/*
 * Keeps one ProfileUiState in a state flow that the UI reads through viewState, for the profile
 * and settings screen. The init block connects network quality, the signed-in user, a one-time
 * organization fetch, language changes and three speech-model store flows to that state, and each
 * one writes a modified copy. applySpeechState rebuilds the whole speech-model section whenever
 * any of its inputs changes, including offline status and labels, so those fields are written
 * nowhere else. Most public actions check flags in the current state before they call the
 * repositories, the speech store or the session controller.
 */
package com.garderel.shared.profile

import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.OrgRepository
import com.garderel.data.dto.UserDto
import com.garderel.data.speech.MeetingPipeline
import com.garderel.data.speech.ModelRemoval
import com.garderel.data.speech.SpeechModelStore
import com.garderel.data.speech.SpeechModelsState
import com.garderel.shared.analytics.AnalyticsConsentStore
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.org.OrgRole
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.session.SessionController
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ProfileViewModel(
    private val auth: AuthRepository,
    private val org: OrgRepository,
    private val network: NetworkState,
    private val messages: MessagesRepository,
    private val speechModels: SpeechModelStore,
    private val meetings: MeetingPipeline,
) : LocalizedViewModel() {

    /**
     * Resolves all six collaborators from the global Koin container in parameter order, so the
     * class can be created without arguments.
     */
    constructor() : this(
        KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get(),
    )

    /**
     * These three are always resolved from Koin, even when the primary constructor is used, so
     * they must be registered wherever this class is built.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val consent: AnalyticsConsentStore = KoinPlatform.getKoin().get()

    private val session: SessionController = KoinPlatform.getKoin().get()

    /**
     * Must stay below resources, because buildLabels reads that property while this initializer
     * runs and Kotlin initializes properties in the order they are declared.
     */
    private val _viewState = MutableStateFlow(viewModelScope, ProfileUiState(labels = buildLabels()))

    @NativeCoroutinesState
    val viewState: StateFlow<ProfileUiState> = _viewState.asStateFlow()
    override val screenName = "settings"

    init {
        // Offline changes also rerun applySpeechState, because speechModelsCanDownload is false
        // whenever offline is true.
        observe(network.quality) { q ->
            _viewState.value = _viewState.value.copy(offline = q == NetworkQuality.OFFLINE)
            applySpeechState()
        }
        trackScreen()
        // analyticsEnabled is read from stored consent only once here; after that, only
        // setAnalyticsEnabled changes it.
        _viewState.value = _viewState.value.copy(analyticsEnabled = consent.enabled)
        // The speech section is reapplied after new labels are built, because its title and hint
        // are copied from labels and its other strings come from resources in the current
        // language.
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()); applySpeechState() }
        // The role is dropped for personal organizations, so role is null whenever isPersonal is
        // true.
        observe(auth.user) { u ->
            _viewState.value = _viewState.value.copy(
                userName = u?.let(::displayName),
                position = u?.position?.ifBlank { null },
                avatarUrl = absoluteUrl(auth.baseUrl, u?.avatarUrl),
                organizationName = u?.organization?.name,
                role = u?.orgRole?.takeIf { u.organization?.isPersonal != true }?.let(OrgRole::fromWire),
                isPersonal = u?.organization?.isPersonal == true,
            )
        }
        // Failures leave the organization fields as they were.
        viewModelScope.coroutineScope.launch {
            // This writes isPersonal and organizationName, as the auth.user observer does, so whichever
            // result arrives last wins.
            runCatching { org.myOrganization() }.onSuccess { mine ->
                _viewState.value = _viewState.value.copy(
                    isPersonal = mine.isPersonal,
                    organizationName = mine.name,
                    organizationLogoUrl = absoluteUrl(org.baseUrl, mine.logoUrl),
                    canManageTeam = mine.canManageTeam,
                )
            }
        }
        // Each of the three flows triggers a full rebuild, and applySpeechState reads the current
        // value of all three rather than the value just emitted, so the order of emissions doesn't
        // change the result.
        observe(speechModels.state) { applySpeechState() }
        observe(speechModels.info) { applySpeechState() }
        observe(speechModels.inUse) { applySpeechState() }
        // This first refresh takes no argument, while checkSpeechModels calls refresh(true);
        // results reach the screen only through the observed flows.
        viewModelScope.coroutineScope.launch { speechModels.refresh() }
    }

    fun openSupport() {
        val current = _viewState.value
        // Returns when a request is already in progress, when offline, or when support contact is
        // not allowed.
        if (current.openingSupport || current.offline || !current.canContactSupport) return
        trackTap("support_open")
        // openingSupport is set before the launch, so a second tap during the request stops at the
        // guard above; the old error is cleared so it isn't shown with the new attempt.
        _viewState.value = _viewState.value.copy(openingSupport = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            // On success the thread id is kept as a one-time signal; on failure errorFrom turns
            // the exception into the operation error, and both outcomes reset openingSupport.
            runCatching { messages.supportThread() }
                .onSuccess { thread ->
                    _viewState.value = _viewState.value.copy(openingSupport = false, supportThreadId = thread.id)
                }
                .onFailure { e ->
                    _viewState.value = _viewState.value.copy(openingSupport = false, operationError = errorFrom(e))
                }
        }
    }

    /**
     * Clears the one-time thread id after the UI has used it, so the same id isn't acted on again.
     */
    fun supportOpened() {
        _viewState.value = _viewState.value.copy(supportThreadId = null)
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    fun logout() {
        // Makes no change to the view state; it only delegates to the session controller.
        session.logout()
    }

    // "first last" when either half exists, the email address otherwise.
    private fun displayName(user: UserDto): String =
        listOfNotNull(user.firstName?.ifBlank { null }, user.lastName?.ifBlank { null })
            .joinToString(" ")
            .ifBlank { user.email }

    fun setAnalyticsEnabled(enabled: Boolean) {
        // Consent is stored first, then applied to analytics, then shown in state, so the switch
        // shows the value that was saved.
        consent.enabled = enabled
        analytics.applyConsent(enabled)
        _viewState.value = _viewState.value.copy(analyticsEnabled = enabled)
    }

    fun downloadSpeechModel() {
        // Depends on speechModelsCanDownload, which applySpeechState computed from the latest
        // store values.
        if (!_viewState.value.speechModelsCanDownload) return
        trackTap("speech_model_download")
        // Resume the meeting queue once the download settles.
        speechModels.startDownload { meetings.requestDrain() }
    }

    fun checkSpeechModels() {
        // Does nothing while a check or a download is running; the forced refresh then reports
        // through the info flow.
        if (_viewState.value.speechModelsChecking || _viewState.value.speechModelsDownloading) return
        viewModelScope.coroutineScope.launch { speechModels.refresh(true) }
    }

    fun deleteSpeechModels() {
        // speechModelsCanDelete is true only when bytes are stored and no download, removal or use
        // of the models is in progress.
        if (!_viewState.value.speechModelsCanDelete) return
        viewModelScope.coroutineScope.launch {
            // Removed writes nothing here; the section changes only when the store flows emit.
            // Busy and Failed each show a localized error.
            when (speechModels.remove()) {
                ModelRemoval.Removed -> Unit
                ModelRemoval.Busy -> _viewState.value = _viewState.value.copy(
                    operationError = UiError(resources.string(AppString.SpeechModelsBusy))
                )
                ModelRemoval.Failed -> _viewState.value = _viewState.value.copy(
                    operationError = UiError(resources.string(AppString.SpeechModelsDeleteFailed))
                )
            }
        }
    }

    // Rebuilds the speech-model section from the store's download state, model info and busy flag.
    private fun applySpeechState() {
        val download = speechModels.state.value
        val info = speechModels.info.value
        val inUse = speechModels.inUse.value
        val downloading = download is SpeechModelsState.Downloading
        val missing = download as? SpeechModelsState.Missing
        // Example: with models installed, installed version "x-1" and available version "x-2", an
        // update is available; a blank available version never offers an update.
        val updateAvailable = info.hasModels &&
            info.availableVersion.isNotBlank() &&
            info.availableVersion != info.installedVersion
        // Shows the available version when one is known; otherwise it falls back to the installed
        // version.
        val displayedVersion = info.availableVersion.ifBlank { info.installedVersion }
        // A known prefix picks a fixed display name, any other non-blank version gets the generic
        // name, and a blank version shows an empty name.
        val speechModelsType = when {
            displayedVersion.startsWith("moss-transcribe-diarize-q8-") -> "MOSS · 0.9B"
            displayedVersion.startsWith("parakeet-") -> "Parakeet v3 · 0.6B"
            displayedVersion.startsWith("gigaam-multilingual-") -> "GigaAM Multilingual · 220M"
            displayedVersion.isNotBlank() -> "GigaAM"
            else -> ""
        }

        // All fields outside the speech section are copied unchanged from the current state.
        val current = _viewState.value
        // Download is allowed when online, not downloading or removing, and a version is
        // available, and the models are missing, can be updated, are not installed, or failed to
        // download. The download size comes from Missing.bytes when present, otherwise from
        // info.downloadBytes.
        _viewState.value = current.copy(
            speechModelsName = speechModelsType,
            speechModelsStorage = resources.string(
                AppString.SpeechModelsStoredSize,
                ChatFormat.fileSize(info.storedBytes),
            ),
            speechModelsDownloadLabel = resources.string(
                if (updateAvailable) AppString.MeetingModelUpdate else AppString.MeetingModelDownload,
                ChatFormat.fileSize(missing?.bytes ?: info.downloadBytes),
            ),
            speechModelsTitle = current.labels.speechModelsTitle,
            speechModelsStatus = when {
                // Status priority is removing, then downloading, then update available, then
                // ready, then not installed.
                info.removing -> resources.string(AppString.Loading)
                // Example: progress 0.537 times 100 gives 53.7, and toInt truncates this to "53".
                downloading -> resources.string(
                    AppString.SpeechModelsDownloading,
                    ((download as SpeechModelsState.Downloading).progress * 100f).toInt().toString(),
                )
                updateAvailable -> resources.string(AppString.SpeechModelsUpdateAvailable)
                info.hasModels -> resources.string(AppString.SpeechModelsReady)
                else -> resources.string(AppString.SpeechModelsNotInstalled)
            },
            speechModelsHint = current.labels.speechModelsHint,
            speechModelsNotice = when {
                // Notice priority is in use, then download failed, then an offline check, which is
                // reported only when no check is still running.
                inUse -> resources.string(AppString.SpeechModelsBusy)
                download is SpeechModelsState.Failed -> resources.string(AppString.SpeechModelsDownloadFailed)
                info.offline && !info.checking -> resources.string(AppString.SpeechModelsCheckFailed)
                else -> null
            },
            speechModelsProgress = (download as? SpeechModelsState.Downloading)?.progress ?: 0f,
            speechModelsReady = info.hasModels && !updateAvailable,
            speechModelsDownloading = downloading,
            speechModelsChecking = info.checking,
            speechModelsRemoving = info.removing,
            speechModelsCanDownload = !current.offline &&
                !downloading &&
                !info.removing &&
                info.availableVersion.isNotBlank() &&
                (missing != null || updateAvailable || !info.hasModels || download is SpeechModelsState.Failed),
            speechModelsCanDelete = info.storedBytes > 0L && !downloading && !info.removing && !inUse,
        )
    }

    /**
     * Reads every string from resources at the time of the call, so building it at construction
     * and on each language change keeps labels in the current language.
     */
    private fun buildLabels() = ProfileLabels(
        support = resources.string(AppString.ProfileSupport),
        supportName = resources.string(AppString.ChatSupportName),
        loading = resources.string(AppString.Loading),
        dismiss = resources.string(AppString.ActionClose),
        title = resources.string(AppString.ProfileTitle),
        personalData = resources.string(AppString.PersonalDataTitle),
        myOrganization = resources.string(AppString.MyOrganization),
        teamTitle = resources.string(AppString.NavTeam),
        accessTitle = resources.string(AppString.NavAccess),
        securityTitle = resources.string(AppString.TabSecurity),
        themeTitle = resources.string(AppString.ThemeTitle),
        languageTitle = resources.string(AppString.SelectLanguage),
        speechModelsTitle = resources.string(AppString.SpeechModelsTitle),
        speechModelsHint = resources.string(AppString.SpeechModelsHint),
        speechModelsCheckUpdates = resources.string(AppString.SpeechModelsCheckUpdates),
        speechModelsDelete = resources.string(AppString.SpeechModelsDelete),
        speechModelsDeleteBody = resources.string(AppString.SpeechModelsDeleteBody),
        analyticsTitle = resources.string(AppString.SettingsAnalytics),
        analyticsHint = resources.string(AppString.SettingsAnalyticsHint),
        logout = resources.string(AppString.Logout),
        logoutConfirm = resources.string(AppString.LogoutConfirm),
        cancel = resources.string(AppString.ActionCancel),
        roleOwner = resources.string(AppString.RoleOwner),
        roleAdmin = resources.string(AppString.RoleAdmin),
        roleMember = resources.string(AppString.RoleMember),
    )
}
