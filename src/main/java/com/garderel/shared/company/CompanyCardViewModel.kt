/*
 * Keeps a single state flow for the company card screen and changes it only by copying the current
 * value. start records the company id and calls reload, which fetches a CompanyCardDto from the
 * companies repository and maps it into a CompanyCard with text from the ResourceProvider. Tab,
 * report, bookmark and chat actions each copy the state, and the ones that call a repository
 * launch on the view model scope. Reload and report results are dropped unless companyId still
 * matches the id they were started for, and bookmark results only touch a card with the same id.
 * Nothing loads or sends until start has set companyId.
 */
package com.garderel.shared.company

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.CompaniesRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.dto.CompanyCardDto
import com.garderel.data.dto.CompanyExhibitionDto
import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.data.dto.CompanyPersonDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.exhibitions.ExhibitionDateFormat
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.org.OrgRole
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.mp.KoinPlatform

/** Drives the company card screen. */
class CompanyCardViewModel(
    private val companies: CompaniesRepository,
    private val messages: MessagesRepository,
) : LocalizedViewModel() {

    /**
     * Gets both repositories from the global Koin container, CompaniesRepository first and then
     * MessagesRepository, with each type inferred from the primary constructor's parameters.
     */
    constructor() : this(
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
    )

    /**
     * Must be declared above _viewState, because that initializer calls buildLabels, which reads
     * resources; declaring it later would run buildLabels before this property is set.
     */
    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()

    private val _viewState = MutableStateFlow(CompanyCardUiState(labels = buildLabels()))
    val viewState: StateFlow<CompanyCardUiState> = _viewState.asStateFlow()

    override val screenName: String = "company_card"

    /**
     * Null until start runs, so reload and sendReport return at once. The async callbacks compare
     * it with their captured id to spot results for a company that is no longer shown.
     */
    private var companyId: String? = null

    init {
        trackScreen()
        // A language switch keeps the current state, relabels and reloads without the spinner.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            reload(showLoading = false)
        }
    }

    /** Loads the card for [id], starting on [tab]. Re-opening the same id keeps current state. */
    fun start(id: String, tab: CompanyCardTab = CompanyCardTab.About) {
        // Calling start("42") twice keeps the tab and report form from the first call and does not
        // fetch again; only a different id resets them.
        if (companyId == id) return
        companyId = id
        // The report form is reset so a draft for the previous company is not carried over. The
        // tab is set before reload, so reload's tab check tests the requested tab.
        _viewState.value = _viewState.value.copy(
            reportForm = CompanyReportForm(),
            tab = tab,
        )
        reload(showLoading = true)
    }

    /** Opens the "report" dialog on the loaded card; a no-op unless the loaded card allows reporting. */
    fun openReport() {
        // A card that is still loading or failed counts as not allowed. The dialog always opens
        // with a fresh form, so a draft left by closeReport is dropped.
        if (_viewState.value.card?.canReport != true) return
        _viewState.value = _viewState.value.copy(reportForm = CompanyReportForm(isOpen = true))
    }

    /** Dismisses the dialog; ignored mid-send. */
    fun closeReport() {
        // Only isOpen is cleared. Reason and details stay on the form until openReport or start
        // replaces it.
        if (_viewState.value.reportForm.isSending) return
        _viewState.value = _viewState.value.copy(reportForm = _viewState.value.reportForm.copy(isOpen = false))
    }

    fun onReportReason(reason: CompanyReportReason) {
        if (_viewState.value.reportForm.isSending) return
        _viewState.value = _viewState.value.copy(reportForm = _viewState.value.reportForm.copy(reason = reason))
    }

    fun onReportDetails(value: String) {
        if (_viewState.value.reportForm.isSending) return
        // Input is cut to its first 4000 characters, so a 5000-character paste keeps 4000. Any
        // earlier send error is cleared as soon as the user edits.
        _viewState.value = _viewState.value.copy(
            reportForm = _viewState.value.reportForm.copy(details = Field(value.take(4000)), error = null),
        )
    }

    /** Submits the report; the result's "already open" flag is kept on the form. */
    fun sendReport() {
        // The id and form are captured before launching, so the request carries the values from
        // the moment of the tap even if the state changes later.
        val id = companyId ?: return
        val form = _viewState.value.reportForm
        if (!form.canSend || _viewState.value.card?.canReport != true) return
        // isSending makes closeReport, onReportReason and onReportDetails ignore input until the
        // request finishes.
        _viewState.value = _viewState.value.copy(reportForm = form.copy(isSending = true, error = null))
        viewModelScope.coroutineScope.launch {
            runCatching {
                companies.report(
                    companyId = id,
                    category = form.reason.wire,
                    description = form.details.value.trim(),
                )
            }
                .onSuccess { result ->
                    if (companyId == id) {
                        // The result is written into the current reportForm rather than the
                        // captured one. It is skipped if start has switched to another company in
                        // the meantime.
                        _viewState.value = _viewState.value.copy(
                            reportForm = _viewState.value.reportForm.copy(
                                isSending = false,
                                sent = true,
                                alreadyOpen = result.alreadyOpen,
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (companyId == id) {
                        // Clearing isSending with an error lets the user edit and send again, and
                        // the reason and details stay as entered.
                        _viewState.value = _viewState.value.copy(
                            reportForm = _viewState.value.reportForm.copy(isSending = false, error = errorFrom(error)),
                        )
                    }
                }
        }
    }

    /**
     * Switches the visible tab locally, without a reload. A re-tap of the active tab is a no-op;
     * a real switch is tracked.
     */
    fun setTab(tab: CompanyCardTab) {
        if (_viewState.value.tab == tab) return
        // The event name comes from the enum name, so CompanyCardTab.About is tracked as
        // "tab_about".
        trackTap("tab_${tab.name.lowercase()}")
        _viewState.value = _viewState.value.copy(tab = tab)
    }

    /** Re-runs the failed load, showing the loading state again. */
    fun retry() = reload(showLoading = true)

    /** Toggles the viewer's personal bookmark for the loaded company (optimistic, revert on failure). */
    fun toggleBookmark() {
        val card = _viewState.value.card ?: return
        // bookmarkPending allows only one bookmark request at a time; a second tap is ignored
        // until the first one resolves.
        if (!card.canBookmark || _viewState.value.bookmarkPending) return
        val next = !card.bookmarked
        trackTap(if (next) "bookmark_add" else "bookmark_remove")
        // The card is flipped at once, before the server answers, and the pending flag blocks
        // further toggles.
        _viewState.value = _viewState.value.copy(
            content = Content.Ready(card.copy(bookmarked = next)),
            bookmarkPending = true,
        )
        viewModelScope.coroutineScope.launch {
            // The request uses the id of the card captured at tap time, not companyId.
            runCatching { companies.setBookmark(card.id, next) }
                .onSuccess { confirmed ->
                    val current = _viewState.value.card
                    // The server's confirmed value is applied to whichever card is current, which
                    // a reload may have replaced, and only if its id still matches; otherwise the
                    // content is left alone and only the pending flag is cleared.
                    _viewState.value = _viewState.value.copy(
                        content = if (current != null && current.id == card.id) Content.Ready(current.copy(bookmarked = confirmed)) else _viewState.value.content,
                        bookmarkPending = false,
                    )
                }
                .onFailure {
                    // Restores the bookmark flag captured before the optimistic flip, which undoes
                    // only the bookmark change.
                    val current = _viewState.value.card
                    _viewState.value = _viewState.value.copy(
                        content = if (current != null && current.id == card.id) Content.Ready(current.copy(bookmarked = card.bookmarked)) else _viewState.value.content,
                        bookmarkPending = false,
                    )
                }
        }
    }

    /**
     * Starts (or opens) the 1:1 thread with the company and publishes the [OpenedChat] to navigate
     * to; a no-op while it already loads.
     */
    fun openChat() {
        val card = _viewState.value.card ?: return
        if (!card.canWrite || _viewState.value.openingChat) return
        trackTap("open_chat")
        // openingChat stops a double tap from opening two threads.
        _viewState.value = _viewState.value.copy(openingChat = true)
        viewModelScope.coroutineScope.launch {
            // On success the OpenedChat takes its title and logo from the card captured at tap
            // time. On failure only the flag is cleared and no error is put in the state.
            runCatching { messages.openThread(counterpartOrgId = card.id) }
                .onSuccess { thread ->
                    _viewState.value = _viewState.value.copy(
                        openingChat = false,
                        openedChat = OpenedChat(threadId = thread.id, title = card.name, logoUrl = card.logoUrl),
                    )
                }
                .onFailure { _viewState.value = _viewState.value.copy(openingChat = false) }
        }
    }

    /** Clears the [OpenedChat] once it has been handled, so it fires once. */
    fun consumeOpenedChat() {
        // The screen reads openedChat, handles it, then calls this, so the same navigation does
        // not fire again.
        _viewState.value = _viewState.value.copy(openedChat = null)
    }

    /** Fetches + assembles the card, keeping the active [CompanyCardTab]. [showLoading] swaps in the spinner. */
    private fun reload(showLoading: Boolean) {
        val id = companyId ?: return
        // Without the spinner, as after a language change, the old card stays visible while the
        // new one is fetched.
        if (showLoading) _viewState.value = _viewState.value.copy(content = Content.Loading)
        viewModelScope.coroutineScope.launch {
            runCatching { companies.card(id) }
                .onSuccess { dto ->
                    if (companyId != id) return@onSuccess
                    // The DTO is mapped only after the stale check, so a stale response never
                    // resolves strings or URLs.
                    val card = dto.toCard()
                    val stillActive = _viewState.value.tab in card.tabs
                    _viewState.value = _viewState.value.copy(
                        content = Content.Ready(card),
                        // Keep the active tab if the card still has it; else fall back to About.
                        tab = if (stillActive) _viewState.value.tab else CompanyCardTab.About,
                    )
                }
                .onFailure { error ->
                    if (companyId != id) return@onFailure
                    // A failed reload without the spinner also replaces a card already on screen
                    // with the failure state.
                    _viewState.value = _viewState.value.copy(content = Content.Failed(errorFrom(error)))
                }
        }
    }

    /** Current content language code. */
    private fun lang(): String = resources.language.value.code

    /**
     * Turns the DTO into the screen model: blank optional strings become null, URLs are made
     * absolute against the repository's base URL, and text uses the current language.
     */
    private fun CompanyCardDto.toCard(): CompanyCard {
        // Current exhibitions are mapped once, and the same list feeds both the live banner and
        // currentExhibitions.
        val live = exhibitions.current.map { it.toItem() }
        // Rubrics try the current language, then "ru", then the slug, and a category is dropped
        // only if all three are null. pastMoreLabel with pastCount 12 and 5 past items gets "7"; 0
        // or fewer gives null. memberSince keeps its first four characters, so "2019-03-01" gives
        // "2019".
        return CompanyCard(
            id = id,
            // An empty/blank name shows a dash instead of a blank heading.
            name = name?.takeIf { it.isNotBlank() } ?: "—",
            inn = inn,
            logoUrl = absoluteUrl(companies.baseUrl, logoUrl),
            bannerUrl = absoluteUrl(companies.baseUrl, bannerUrl),
            city = city,
            website = website?.takeIf { it.isNotBlank() },
            phone = phone?.takeIf { it.isNotBlank() },
            description = description?.trim()?.takeIf { it.isNotBlank() },
            rubrics = categories.mapNotNull { dto ->
                dto.translations?.get(lang()) ?: dto.translations?.get("ru") ?: dto.slug
            },
            bookmarked = bookmarked,
            isMine = isMine,
            canReport = canReport,
            canBookmark = canBookmark,
            canWrite = canWrite,
            canManageMaterials = canManageMaterials,
            // Team editing is offered only on the viewer's own company.
            canManageTeam = isMine && canManageTeam,
            live = livePresence(live),
            currentExhibitions = live,
            upcomingExhibitions = exhibitions.upcoming.map { it.toItem() },
            pastExhibitions = exhibitions.past.map { it.toItem() },
            pastMoreLabel = (exhibitions.pastCount - exhibitions.past.size)
                .takeIf { it > 0 }
                ?.let { resources.string(AppString.CompanyExhibitionsPastMore, it.toString()) },
            memberSinceLabel = memberSince?.take(4)
                ?.let { resources.string(AppString.CompanyMemberSince, it) },
            team = people.map { it.toMember() },
            materials = materials.map { it.toItem() },
        )
    }

    /** Banner: one live exhibition → its name + tap-through; several → a count + all names, no tap. */
    private fun livePresence(live: List<CompanyExhibitionItem>): CompanyLivePresence? = when {
        live.isEmpty() -> null
        // Only the single case sets exhibitionId, which allows the tap-through. With three live
        // items the count "3" fills the headline, and the subtitle becomes "A · B · C".
        live.size == 1 -> CompanyLivePresence(
            liveCount = 1,
            headline = resources.string(AppString.CompanyLiveNow),
            subtitle = live.first().name,
            exhibitionId = live.first().id,
        )
        else -> CompanyLivePresence(
            liveCount = live.size,
            headline = resources.string(AppString.CompanyLiveNowMany, live.size.toString()),
            subtitle = live.joinToString(" · ") { it.name },
            exhibitionId = null,
        )
    }

    /**
     * A null city or null date range is dropped before joining, so the city alone shows without a
     * separator. isCurrent holds only for the exact phase "current".
     */
    private fun CompanyExhibitionDto.toItem() = CompanyExhibitionItem(
        id = id,
        name = name,
        cityAndDates = listOfNotNull(city, ExhibitionDateFormat.range(startDate, endDate, lang()))
            .joinToString(" · "),
        coverUrl = absoluteUrl(companies.baseUrl, coverUrl),
        isCurrent = phase == "current",
    )

    /**
     * Blank first or last names are dropped. "Anna" with a blank last name gives "Anna", and
     * neither part gives "—".
     */
    private fun CompanyPersonDto.toMember() = CompanyTeamMember(
        id = id,
        displayName = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() })
            .joinToString(" ")
            .ifBlank { "—" },
        position = position?.takeIf { it.isNotBlank() },
        avatarUrl = absoluteUrl(companies.baseUrl, avatarUrl),
        role = OrgRole.fromWire(orgRole),
        isStandManager = isStandManager,
    )

    /**
     * sizeBytes arrives as a string. Text that does not parse as a Long, and zero or negative
     * sizes, give no label.
     */
    private fun CompanyMaterialDto.toItem() = CompanyMaterialItem(
        id = id,
        title = title,
        kind = kind,
        sizeLabel = sizeBytes?.toLongOrNull()?.let(::fileSize),
        url = absoluteUrl(companies.baseUrl, url),
    )

    /** Human file size (binary units); null when unknown. */
    private fun fileSize(bytes: Long): String? = when {
        bytes <= 0L -> null
        // Sizes under 1024 KB are truncated to whole KB: 1536 bytes gives "1 KB" and 500 bytes
        // gives "0 KB". In the MB branch, 2097152 bytes gives "2.0 MB".
        bytes / 1024.0 < 1024.0 -> "${(bytes / 1024.0).toInt()} KB"
        // One decimal place, truncated: e.g. 1.5 MB.
        else -> "${((bytes / 1024.0 / 1024.0 * 10).toInt()) / 10.0} MB"
    }

    /**
     * Every label is read once, in the language current at call time. The UI relabels only when
     * the language-change handler copies a new set into the state.
     */
    private fun buildLabels() = CompanyCardLabels(
        report = reportLabels(resources),
        tabAbout = resources.string(AppString.CompanyTabAbout),
        tabExhibitions = resources.string(AppString.CompanyTabExhibitions),
        tabMaterials = resources.string(AppString.CompanyTabMaterials),
        tabTeam = resources.string(AppString.CompanyTabTeam),
        about = resources.string(AppString.CompanyAboutTitle),
        noDescription = resources.string(AppString.CompanyNoDescription),
        openStand = resources.string(AppString.CompanyOpenStand),
        openAll = resources.string(AppString.CompanyLiveOpenAll),
        badgeCurrent = resources.string(AppString.ExhibitionBadgeCurrent),
        exhibitions = resources.string(AppString.ExhibitionsTitle),
        current = resources.string(AppString.ExhibitionsFilterCurrent),
        upcoming = resources.string(AppString.CompanyExhibitionsUpcoming),
        past = resources.string(AppString.CompanyExhibitionsPast),
        exhibitionsEmpty = resources.string(AppString.CompanyExhibitionsEmpty),
        teamTitle = resources.string(AppString.CompanyPeopleTitle),
        manageTeam = resources.string(AppString.CompanyManageTeam),
        standManager = resources.string(AppString.CompanyStandManager),
        materials = resources.string(AppString.CompanyMaterialsTitle),
        materialsEmpty = resources.string(AppString.CompanyMaterialsEmpty),
        details = resources.string(AppString.CompanyDetailsTitle),
        inn = resources.string(AppString.CompanyInnLabel),
        city = resources.string(AppString.CompanyCityLabel),
        website = resources.string(AppString.CompanyWebsiteLabel),
        phone = resources.string(AppString.CompanyPhoneLabel),
        bookmarkAdd = resources.string(AppString.CompanyBookmarkAdd),
        bookmarkRemove = resources.string(AppString.CompanyBookmarkRemove),
        write = resources.string(AppString.ActionWrite),
        edit = resources.string(AppString.ActionEdit),
        roleOwner = resources.string(AppString.RoleOwner),
        roleAdmin = resources.string(AppString.RoleAdmin),
        retry = resources.string(AppString.Retry),
    )
}
