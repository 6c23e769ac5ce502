/*
 * Drives the home screen by merging login, organization, stand participations, exhibition feed,
 * recent contacts, network quality, realtime events, meeting queue and speech-model state into one
 * HomeUiState flow. Each loader or observer changes only its own fields through _viewState.update
 * with copy, so results from different sources can arrive in any order. Three mutable fields are
 * shared across coroutines: myOrg, wasOffline and accessUpdates. The 30-second stand poll runs
 * only between setHomeVisible(true) and setHomeVisible(false), and realtime events trigger a stand
 * reload only while that poll is active. The UI calls refresh, confirmContact, declineContact,
 * dismissSetup and downloadSpeechModel.
 */
package com.garderel.shared.home

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.CompaniesRepository
import com.garderel.data.ContactsRepository
import com.garderel.data.ExhibitionsRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.OrgRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.data.dto.CompanySummaryDto
import com.garderel.data.dto.OrganizationDto
import com.garderel.data.dto.UserDto
import com.garderel.data.speech.MeetingPipeline
import com.garderel.data.speech.SpeechModelStore
import com.garderel.data.speech.SpeechModelsState
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.toDomain
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.exhibitions.formatDateRange
import com.garderel.shared.exhibitions.toItem
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.koin.mp.KoinPlatform

/** Главный экран кабинета. */
class HomeViewModel(
    private val auth: AuthRepository,
    private val org: OrgRepository,
    private val companies: CompaniesRepository,
    private val exhibitionsRepo: ExhibitionsRepository,
    private val contacts: ContactsRepository,
    private val network: NetworkState,
    private val setupHint: CompanySetupHintStore,
    internal val meetings: MeetingPipeline,
    private val speechModels: SpeechModelStore,
    private val realtime: RealtimeClient,
) : LocalizedViewModel() {

    /**
     * Resolves all ten dependencies by type from the global Koin container, in the same order as
     * the primary constructor's parameters. Each of them must be registered, or Koin's get()
     * throws while the view model is being built.
     */
    constructor() : this(
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
    )

    /**
     * Handle to the stand-polling loop started by setHomeVisible. It is active only while home is
     * visible, and the realtime observer checks it to decide whether an event may reload stands.
     */
    private var accessUpdates: Job? = null
    /** Последняя загруженная организация владельца — отсюда собирается карточка заполнения визитки. */
    private var myOrg: OrganizationDto? = null
    /** Память об offline→online переходе: контакты догоняем только после реального разрыва. */
    private var wasOffline = false

    /**
     * Must stay declared above _viewState, because Kotlin runs property initializers in
     * declaration order and buildLabels() on the next line already reads resourceProvider.
     */
    private val resourceProvider: ResourceProvider = KoinPlatform.getKoin().get()

    /**
     * Only the labels are filled at construction. Every other field keeps its HomeUiState default
     * until a loader or observer writes it.
     */
    private val _viewState = MutableStateFlow(HomeUiState(labels = buildLabels()))
    val viewState: StateFlow<HomeUiState> = _viewState.asStateFlow()

    override val screenName = "home"

    init {
        // Each observer registered below receives its first value through observe, so feed,
        // visitka, stands and contacts are also loaded directly right here.
        trackScreen()
        // Locale-dependent text is rebuilt in place: labels, the greeting from the stored
        // userName, and the banner. Feed and visitka are then reloaded, because their items carry
        // language-specific text that was built at load time.
        onLanguageChange {
            _viewState.update {
                it.copy(
                    labels = buildLabels(),
                    greetingText = it.userName?.let { name -> resourceProvider.string(AppString.HomeGreeting, name) },
                    meetingBanner = buildMeetingBanner(),
                )
            }
            loadFeed()
            loadVisitka()
        }
        // These four loads run as independent coroutines with no fixed completion order. That is
        // why standsEmpty is recomputed both in loadStandsNow and in loadVisitkaNow, each using
        // whatever the other has stored so far.
        loadFeed()
        loadVisitka()
        loadStands()
        loadContacts()
        // Реакция на сеть: офлайн гасит GardeRel-доступ, после восстановления связи контакты перезагружаются.
        observe(network.quality) { quality ->
            val offline = quality == NetworkQuality.OFFLINE
            _viewState.update {
                // Going offline clears GardeRel access, but coming back online never sets it again
                // here. Only a successful loadStandsNow restores it.
                it.copy(offline = offline, hasGarderelAccess = it.hasGarderelAccess && !offline)
            }
            // Contacts are reloaded only on a transition from OFFLINE to any other quality.
            // wasOffline starts as false, so a first online emission does not duplicate the load
            // launched in init. Example: OFFLINE sets wasOffline, and the next non-OFFLINE value
            // launches loadContactsNow.
            if (!offline && wasOffline) viewModelScope.coroutineScope.launch { loadContactsNow() }
            wasOffline = offline
        }
        // buildSetup reads setupHint.dismissed.value itself, so any change of this flag rebuilds
        // the setup card, or removes it.
        observe(setupHint.dismissed) {
            _viewState.update { state -> state.copy(setup = buildSetup()) }
        }
        observe(realtime.events) { event ->
            when {
                // While home is hidden, realtime events are dropped entirely. The 30-second poll
                // is not running then either, so stands stay frozen until the screen becomes
                // visible again.
                accessUpdates?.isActive != true -> Unit
                // A Connected event, and a new notification whose type starts with "access_", both
                // force a fresh participations fetch. That fetch recomputes hasGarderelAccess.
                event is RealtimeEvent.Connected -> viewModelScope.coroutineScope.launch { loadStandsNow(force = true) }
                event is RealtimeEvent.NotificationNew &&
                    event.notification.type.startsWith("access_") ->
                    viewModelScope.coroutineScope.launch { loadStandsNow(force = true) }
            }
        }
        // Баннер встречи зависит от двух потоков: очереди встреч и модели распознавания.
        observe(meetings.state) { _viewState.update { s -> s.copy(meetingBanner = buildMeetingBanner()) } }
        // Both this observer and the one above call the same builder, and it reads the current
        // value of both flows. A change in either one therefore produces a consistent banner.
        observe(speechModels.state) { _viewState.update { s -> s.copy(meetingBanner = buildMeetingBanner()) } }
        // A null user puts the screen back into Loading and clears access and greeting. A non-null
        // user switches to Ready but only keeps the existing access flag, so login alone never
        // grants GarderEl access. The avatar path is made absolute against companies.baseUrl.
        observe(auth.user) { user ->
            _viewState.update { state ->
                state.copy(
                    content = if (user == null) Content.Loading else Content.Ready(Unit),
                    userName = user?.let(::displayName),
                    userAvatarUrl = absoluteUrl(companies.baseUrl, user?.avatarUrl),
                    hasGarderelAccess = user != null && state.hasGarderelAccess,
                    greetingText = user?.let { resourceProvider.string(AppString.HomeGreeting, displayName(it)) },
                    organizationName = user?.organization?.name,
                )
            }
        }
    }

    /** Пока главный экран виден, стенды и доступ обновляются каждые 30 секунд. */
    fun setHomeVisible(visible: Boolean) {
        // Hiding the screen cancels the poll and drops the handle. Realtime events are ignored
        // from then on, because accessUpdates is null.
        if (!visible) {
            accessUpdates?.cancel()
            accessUpdates = null
            return
        }
        // Repeated visible=true calls while the loop is running do not start a second poller.
        if (accessUpdates?.isActive == true) return
        // The first stand load happens at once, then every 30 000 ms. Cancellation takes effect at
        // delay or at the next isActive check.
        accessUpdates = viewModelScope.coroutineScope.launch {
            while (isActive) {
                loadStandsNow(force = true)
                delay(30_000)
            }
        }
    }

    /** Перезагрузить визитку организации. */
    fun refreshOrganization() = loadVisitka()

    /** Pull-to-refresh: повторный запуск, пока идёт обновление, игнорируется. */
    fun refresh() {
        // The isRefreshing flag is the re-entry guard. It is cleared only after every step below
        // has finished, because the steps run one after another in a single coroutine.
        if (_viewState.value.isRefreshing) return
        _viewState.update { it.copy(isRefreshing = true) }
        viewModelScope.coroutineScope.launch {
            loadFeedNow()
            loadVisitkaNow(force = true)
            loadStandsNow(force = true)
            // The contact lists are invalidated before loadContactsNow runs, so the reload comes
            // after the invalidation rather than racing it.
            contacts.invalidateLists()
            loadContactsNow()
            _viewState.update { it.copy(isRefreshing = false) }
        }
    }

    /** Скрыть ошибку. */
    fun dismissError() = _viewState.update { it.copy(operationError = null) }

    private fun loadContacts() = viewModelScope.coroutineScope.launch { loadContactsNow() }

    /**
     * Requests RECENT_CONTACTS (8) entries and maps them with the contacts base URL and current
     * language. It then splits them by canResolve: for example 8 contacts with 3 resolvable give 3
     * pending and 5 recent. On failure both lists keep their previous contents.
     */
    internal suspend fun loadContactsNow() {
        val baseUrl = contacts.baseUrl
        val lang = resourceProvider.language.value.code
        runCatching { contacts.recent(RECENT_CONTACTS) }
            .onSuccess { response ->
                val mapped = response.map { it.toDomain(baseUrl, lang) }
                _viewState.update {
                    it.copy(
                        pendingContacts = mapped.filter(Contact::canResolve),
                        recentContacts = mapped.filterNot(Contact::canResolve),
                    )
                }
            }
    }

    /** Подтвердить контакт. */
    fun confirmContact(contactId: String) = resolveContact(contactId, confirm = true)

    /** Отклонить контакт. */
    fun declineContact(contactId: String) = resolveContact(contactId, confirm = false)

    /**
     * busyContactId is set synchronously before the coroutine launches, so a second tap that
     * arrives during the request finds it non-null and returns early.
     */
    private fun resolveContact(contactId: String, confirm: Boolean) {
        // Один резолв за раз: пока контакт обрабатывается, остальные тапы игнорируются.
        if (_viewState.value.busyContactId != null) return
        trackTap(if (confirm) "home_contact_confirm" else "home_contact_decline")
        _viewState.update { it.copy(busyContactId = contactId) }
        viewModelScope.coroutineScope.launch {
            runCatching {
                // A failed confirm or decline is kept in operationError until dismissError clears
                // it. busyContactId is cleared and the lists are reloaded whether the call
                // succeeded or not.
                if (confirm) contacts.confirm(contactId) else contacts.decline(contactId)
            }.onFailure { error -> _viewState.update { it.copy(operationError = errorFrom(error)) } }
            _viewState.update { it.copy(busyContactId = null) }
            loadContactsNow()
        }
    }

    private fun loadStands() = viewModelScope.coroutineScope.launch { loadStandsNow() }

    /**
     * Feeds both the stand cards and the GarderEl access flag. force is passed on to
     * org.participations; only the initial load calls this without force.
     */
    internal suspend fun loadStandsNow(force: Boolean = false) {
        val lang = resourceProvider.language.value.code
        val baseUrl = exhibitionsRepo.baseUrl
        // A stand card needs role "exhibitor", active access, stand-staff membership and phase
        // "current". Because of that filter, isCurrent is true for every card built below. Missing
        // start or end dates reach formatDateRange as empty strings.
        runCatching { org.participations(force) }
            .onSuccess { participations ->
                val stands = participations
                    .filter { it.role == "exhibitor" && it.accessActive && it.isStandStaff && it.exhibition.phase == "current" }
                    .map { participation ->
                        HomeStand(
                            participationId = participation.id,
                            exhibitionId = participation.exhibitionId,
                            exhibitionName = participation.exhibition.name,
                            dateRange = formatDateRange(participation.exhibition.startDate ?: "", participation.exhibition.endDate ?: "", lang),
                            city = participation.exhibition.city,
                            coverUrl = absoluteUrl(baseUrl, participation.exhibition.coverUrl),
                            materialsCount = participation.standMaterialsCount,
                            isCurrent = participation.exhibition.phase == "current",
                        )
                    }
                // Access ignores role. Any active stand-staff participation in a current
                // exhibition grants it, so access can be true even when no stand card is shown.
                val hasStandAccess = participations.any { participation ->
                    participation.accessActive &&
                        participation.isStandStaff &&
                        participation.exhibition.phase == "current"
                }
                // Access is still masked by the offline flag. standsEmpty stays false for personal
                // organizations. While myOrg has not loaded yet, the check `myOrg?.isPersonal !=
                // true` is true, so an empty list already shows the empty state.
                _viewState.update {
                    it.copy(
                        hasGarderelAccess = hasStandAccess && !it.offline,
                        stands = stands,
                        standsEmpty = stands.isEmpty() && myOrg?.isPersonal != true,
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown above so the poll loop can stop. Any other error
                // revokes access but leaves the previously shown stands in place.
                _viewState.update { it.copy(hasGarderelAccess = false) }
            }
    }

    private fun loadVisitka() = viewModelScope.coroutineScope.launch { loadVisitkaNow() }

    /**
     * myOrg is assigned before the state update because buildSetup, called inside the update,
     * reads it. A personal organization gets no visitka and never shows the empty-stands state.
     */
    private suspend fun loadVisitkaNow(force: Boolean = false) {
        runCatching { org.myOrganization(force) }
            .onSuccess { dto ->
                myOrg = dto
                _viewState.update { current ->
                    current.copy(
                        visitka = if (dto.isPersonal) {
                            null
                        } else {
                            // Logo and banner paths are resolved against org.baseUrl, which is
                            // distinct from the exhibitions and contacts base URLs used elsewhere.
                            dto.toVisitka(org.baseUrl)
                        },
                        standsEmpty = !dto.isPersonal && current.stands.isEmpty(),
                        canManageTeam = dto.canManageTeam,
                        setup = buildSetup(),
                    )
                }
            }
    }

    private fun loadFeed() = viewModelScope.coroutineScope.launch { loadFeedNow() }

    /**
     * exhibitionsLoading is cleared on both success and failure. After a failed reload the
     * previous exhibition list stays visible.
     */
    private suspend fun loadFeedNow() {
        runCatching { exhibitionsRepo.feed() }
            .onSuccess { events ->
                val lang = resourceProvider.language.value.code
                val baseUrl = exhibitionsRepo.baseUrl
                _viewState.update {
                    it.copy(
                        exhibitions = events.map { event -> event.toItem(baseUrl, lang) },
                        exhibitionsLoading = false,
                    )
                }
            }
            .onFailure { _viewState.update { it.copy(exhibitionsLoading = false) } }
    }

    /** Скрыть карточку заполнения визитки компании. */
    fun dismissSetup() {
        // Only the stored hint is changed here. The card disappears because the
        // setupHint.dismissed observer then rebuilds the setup field.
        trackTap("company_setup_hide")
        setupHint.dismiss()
    }

    /** Баннер встречи: обрыв, разбор записи, загрузка или отсутствие модели распознавания, отправка. */
    private fun buildMeetingBanner(): MeetingProgressBanner? {
        val work = meetings.state.value
        val models = speechModels.state.value
        // No banner is shown while the meeting queue is empty.
        if (work.pending == 0) return null
        // Counts meetings waiting behind the one being handled. Example: pending 3 gives the queue
        // text with "2", while pending 1 gives a null subtitle.
        val queued = (work.pending - 1).takeIf { n -> n > 0 }
            ?.let { n -> resourceProvider.string(AppString.MeetingBannerQueue, n.toString()) }
        // The first matching case wins, in this order: interrupted meeting, transcription, model
        // download, missing or outdated model, and otherwise sending.
        return when {
            work.interruptedMeetingId != null -> MeetingProgressBanner(
                title = resourceProvider.string(AppString.MeetingInterruptedTitle),
                subtitle = resourceProvider.string(AppString.MeetingInterruptedBody),
                actionTitle = resourceProvider.string(AppString.MeetingContinue),
                contactId = work.interruptedContactId,
            )
            // The progress fraction is scaled by 100 and truncated by toInt: for example 0.427 is
            // shown as 42.
            work.transcribingMeetingId != null -> MeetingProgressBanner(
                title = resourceProvider.string(
                    AppString.MeetingStageTranscribing,
                    (work.transcribingProgress * 100).toInt().toString(),
                ),
                subtitle = queued,
                progress = work.transcribingProgress,
            )
            models is SpeechModelsState.Downloading -> MeetingProgressBanner(
                title = resourceProvider.string(
                    AppString.MeetingModelDownloading,
                    (models.progress * 100).toInt().toString(),
                ),
                subtitle = resourceProvider.string(AppString.MeetingWaitingModel),
                progress = models.progress,
            )
            // Модели нет или она устарела — предлагаем скачать или обновить.
            models is SpeechModelsState.Missing -> MeetingProgressBanner(
                title = resourceProvider.string(
                    if (models.isUpdate) AppString.MeetingModelOutdated else AppString.MeetingNeedsModel,
                ),
                subtitle = if (models.isUpdate) null
                    else resourceProvider.string(AppString.MeetingWaitingModel),
                actionTitle = resourceProvider.string(
                    if (models.isUpdate) AppString.MeetingModelUpdate else AppString.MeetingModelDownload,
                    ChatFormat.fileSize(models.bytes),
                ),
            )
            else -> MeetingProgressBanner(
                title = resourceProvider.string(AppString.MeetingStageSending),
                subtitle = queued,
            )
        }
    }

    /** Скачать модель распознавания и затем обработать очередь встреч. */
    fun downloadSpeechModel() {
        // The callback handed to startDownload launches meetings.drain in this view model's scope,
        // so the waiting meetings are processed once the store invokes it.
        trackTap("home_meeting_model_download")
        speechModels.startDownload { viewModelScope.coroutineScope.launch { meetings.drain() } }
    }

    /** Карточка заполнения визитки: три шага. Нет карточки, если организацию нельзя
     *  редактировать, карточку скрыли или все шаги выполнены. */
    private fun buildSetup(): CompanySetupCard? {
        // There is no card until loadVisitkaNow has stored an organization, nor when editing is
        // not allowed or the hint was dismissed.
        val dto = myOrg ?: return null
        if (!dto.canEdit || setupHint.dismissed.value) return null
        val steps = listOf(
            CompanySetupStep(resourceProvider.string(AppString.CompanySetupStepLogo), dto.logoIsCustom),
            CompanySetupStep(resourceProvider.string(AppString.CompanySetupStepAbout), !dto.description.isNullOrBlank()),
            CompanySetupStep(resourceProvider.string(AppString.CompanySetupStepCategories), dto.categories.isNotEmpty()),
        )
        // A logo counts as done only when logoIsCustom is set. The description must be non-blank,
        // and at least one category must be present.
        val done = steps.count(CompanySetupStep::done)
        if (done == steps.size) return null
        // When exactly one step is left, the title names that step; logo is checked first, then
        // description, then categories. Example: custom logo, blank description and some
        // categories give done = 2 and the add-description title. Otherwise the generic title is
        // used.
        val actionRes = when {
            done == steps.size - 1 && !dto.logoIsCustom -> AppString.CompanySetupAddLogo
            done == steps.size - 1 && dto.description.isNullOrBlank() -> AppString.CompanySetupAddDescription
            done == steps.size - 1 -> AppString.CompanySetupAddCategories
            else -> AppString.CompanySetupTitle
        }
        // Progress is done divided by 3, so one finished step gives about 0.333 and "1" out of "3"
        // in the label.
        return CompanySetupCard(
            title = resourceProvider.string(actionRes),
            subtitle = resourceProvider.string(AppString.CompanySetupSubtitle),
            progressLabel = resourceProvider.string(AppString.CompanySetupProgress, done.toString(), steps.size.toString()),
            progress = done.toFloat() / steps.size,
            steps = steps,
            actionLabel = resourceProvider.string(AppString.CompanySetupAction),
            hideLabel = resourceProvider.string(AppString.CompanySetupHide),
        )
    }

    /**
     * A blank name is shown as "—", and logo and banner paths are made absolute against the given
     * base URL.
     */
    private fun OrganizationDto.toVisitka(baseUrl: String) = CompanyVisitka(
        id = id,
        name = name.ifBlank { "—" },
        city = city,
        logoUrl = com.garderel.shared.core.absoluteUrl(baseUrl, logoUrl),
        bannerUrl = com.garderel.shared.core.absoluteUrl(baseUrl, bannerUrl),
        materialsCount = materialsCount,
        materialsCountLabel = resourceProvider.string(AppString.CompanyMaterialsCount, materialsCount.toString()),
    )

    /**
     * Blank first or last names are dropped before joining with a space. If neither is usable the
     * email is shown instead. Example: first "A" with a blank last name gives "A".
     */
    private fun displayName(user: UserDto): String {
        val parts = listOfNotNull(user.firstName?.takeIf(String::isNotBlank), user.lastName?.takeIf(String::isNotBlank))
        return parts.joinToString(" ").ifBlank { user.email }
    }

    private fun CompanySummaryDto.toResult(baseUrl: String) = CompanyResult(
        id = id,
        name = name?.takeIf(String::isNotBlank) ?: "—",
        inn = inn,
        city = city,
        logoUrl = com.garderel.shared.core.absoluteUrl(baseUrl, logoUrl),
    )

    /**
     * Reads every string from resourceProvider when called, so it is called again from the
     * language-change hook to pick up the new locale.
     */
    private fun buildLabels() = HomeLabels(
        notificationsTitle = resourceProvider.string(AppString.NavNotifications),
        title = resourceProvider.string(AppString.NavHome),
        greeting = resourceProvider.string(AppString.HomeGreeting),
        organizationLabel = resourceProvider.string(AppString.HomeOrganizationLabel),
        teamTitle = resourceProvider.string(AppString.NavTeam),
        profileTitle = resourceProvider.string(AppString.ProfileTitle),
        garderelAccessActive = resourceProvider.string(AppString.GarderelAccessActive),
        logout = resourceProvider.string(AppString.Logout),
        accessTitle = resourceProvider.string(AppString.NavAccess),
        searchHint = resourceProvider.string(AppString.HomeSearchHint),
        searchPrompt = resourceProvider.string(AppString.HomeSearchPrompt),
        searchEmpty = resourceProvider.string(AppString.HomeSearchEmpty),
        exhibitionsTitle = resourceProvider.string(AppString.HomeExhibitionsTitle),
        standsTitle = resourceProvider.string(AppString.HomeStandsTitle),
        standMaterials = resourceProvider.string(AppString.HomeStandMaterials),
        exhibitionsAll = resourceProvider.string(AppString.HomeExhibitionsAll),
        exhibitionsBadgeCurrent = resourceProvider.string(AppString.ExhibitionBadgeCurrent),
        visitkaTitle = resourceProvider.string(AppString.CompanyVisitkaTitle),
        visitkaEdit = resourceProvider.string(AppString.CompanyVisitkaEdit),
        visitkaEditShort = resourceProvider.string(AppString.CompanyVisitkaEditShort),
        cardOpen = resourceProvider.string(AppString.CompanyCardOpen),
        innLabel = resourceProvider.string(AppString.CompanyInnLabel),
        materialsLabel = resourceProvider.string(AppString.CompanyMaterialsManage),
        contactsTitle = resourceProvider.string(AppString.HomeContactsTitle),
        contactsAll = resourceProvider.string(AppString.HomeExhibitionsAll),
        contactsPendingTitle = resourceProvider.string(AppString.ContactsPendingTitle),
        contactConfirm = resourceProvider.string(AppString.ContactConfirm),
        contactDecline = resourceProvider.string(AppString.ContactDecline),
        contactDeclineTitle = resourceProvider.string(AppString.ContactDeclineTitle),
        contactDeclineBody = resourceProvider.string(AppString.ContactDeclineBody),
        cancel = resourceProvider.string(AppString.ActionCancel),
        offlineHint = resourceProvider.string(AppString.OfflineActionHint),
        offlineTitle = resourceProvider.string(AppString.HomeOfflineTitle),
        offlineBody = resourceProvider.string(AppString.HomeOfflineBody),
    )

    private companion object {
        // Upper bound on how many recent contacts loadContactsNow requests, before they are split
        // into pending and recent.
        const val RECENT_CONTACTS = 8
        const val SEARCH_DEBOUNCE_MS = 350L
    }
}
