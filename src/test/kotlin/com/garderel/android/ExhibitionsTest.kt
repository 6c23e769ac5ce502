/*
 * Runs the Exhibitions tab and its detail screen under Robolectric on a tall 360×1600 dp screen.
 * Tests adjust the stub server's exhibition state (page sizes, participations, roles), sign a
 * fresh account in, act through the UI, and compare the screen with lists computed from the same
 * seed state. Expected exhibition ids, filtered by phase, city, category or dates, become names in
 * the app's language. shows() waits until the on-screen names equal them in order.
 */
package com.garderel.android

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.stubs.server.Participation
import com.garderel.testing.AppHarness
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Exhibitions: the tab, its filters and search, the detail with its participants, access and the stand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ExhibitionsTest {
    /**
     * The harness rule provides the stub server, the Compose handle and the wait and tap helpers
     * for each test.
     */
    @get:Rule val app = AppHarness()

    /**
     * Getters re-read the server state and language on each use, so changes a test makes are seen.
     */
    private val state get() = app.server.exhibitions
    private val lang get() = KoinPlatform.getKoin().get<ResourceProvider>().language.value.code
    private fun name(id: String) = state.exhibition(id).text("name", lang)!!
    private val allIds get() = state.exhibitions.map { it.id }

    /** The seed's exhibitions the screen shows, in its order. */
    private fun shown() = app.screenTexts().filter { t -> allIds.any { name(it) == t } }

    /**
     * Polls until the names on screen equal the expected names in order. A read that throws
     * mid-update counts as a miss, and a timeout is rethrown naming both lists.
     */
    private fun shows(ids: List<String>) = runCatching {
        app.waitFor(15_000) { runCatching { shown() }.getOrNull() == ids.map(::name) }
    }.getOrElse { throw AssertionError("expected ${ids.map(::name)}, the screen shows ${app.screenTexts()}", it) }

    /** A new owner signs in; returns the e-mail. */
    private fun signedIn(): String {
        // app.account() supplies the e-mail of a fresh account, which is then signed in through
        // the UI.
        val email = app.account()
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        return email
    }

    private fun tapTab() = app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.TabExhibitions))).performClick()

    /** A new owner signs in and taps the Exhibitions tab; returns the e-mail. */
    private fun openTab(): String = signedIn().also { tapTab() }

    /** A participant of the seed's MedTech Forum. */
    private val medsoft get() = app.server.store.orgs["org-medsoft"]!!.name

    /**
     * Ids of exhibitions in the given phase, or all of them when phase is null, in the server's
     * order.
     */
    private fun ids(phase: String? = null) = state.exhibitions.filter { phase == null || state.phase(it) == phase }.map { it.id }

    private fun orgOf(email: String) = app.server.store.userByEmail(email)!!.org

    @Test fun browseSegmentsPagesAndRefresh() {
        // One exhibition per page, so every list below is complete only after all pages load.
        state.pageSize = 1
        val email = openTab()
        shows(ids())
        app.tap(app.text(AppString.ExhibitionsFilterCurrent))
        shows(ids("current"))
        app.tap(app.text(AppString.ExhibitionsFilterUpcoming))
        shows(ids("upcoming"))
        app.tap(app.text(AppString.ExhibitionsFilterMine))
        // The fresh company takes part in no exhibition, so Mine is empty.
        app.waitForText(app.text(AppString.ExhibitionsEmpty))
        // The company starts to exhibit elsewhere; a pull refreshes the list.
        val id = ids("upcoming").first()
        state.participations["p"] = Participation("p", orgOf(email).id, id, "exhibitor", null)
        // Swipes the scrollable node holding the empty message, since that is what the Mine view
        // shows.
        app.compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(app.text(AppString.ExhibitionsEmpty))))
            .performTouchInput { swipeDown() }
        shows(listOf(id))
    }

    private fun filters(vararg chips: String, apply: Boolean = true) {
        // Opens the filter sheet by its button's content description, taps each chip, and then
        // taps Apply or Reset.
        app.inView(hasClickAction() and hasContentDescription(app.text(AppString.FiltersTitle))).performClick()
        (chips.toList() + app.text(if (apply) AppString.FilterApply else AppString.FilterReset)).forEach {
            app.tap(it)
        }
    }

    @Test fun filterByCityCategoryAndDatePresetThenReset() {
        openTab()
        shows(ids())
        // Filters by the first exhibition's city in the current language.
        val city = state.exhibitions.first().text("city", lang)!!
        filters(city)
        shows(state.exhibitions.filter { it.text("city", lang) == city }.map { it.id })
        // The single category of this exhibition supplies the food chip's label.
        val food = state.categories(state.exhibition("exh-prodexpo-2027")).single().translations!![lang]!!
        filters(city, food)
        // The expected list checks only cat-food, so this step expects the city chip, tapped a
        // second time, to be off.
        shows(state.exhibitions.filter { "cat-food" in it.categoryIds }.map { it.id })
        val today = LocalDate.now()
        filters(app.text(AppString.DatesThreeMonths))
        // The preset keeps exhibitions that overlap today through three months ahead: ending today
        // or later and starting by then.
        shows(state.exhibitions.filter { "cat-food" in it.categoryIds && it.end >= today && it.start <= today.plusMonths(3) }.map { it.id })
        app.waitForText("2") // two filter groups are active
        // Reset with no chips must restore the full list.
        filters(apply = false)
        shows(ids())
    }

    @Test fun searchFindsByNameAndShowsTheEmptyState() {
        openTab()
        shows(ids())
        app.tap(app.text(AppString.ExhibitionsSearchHint))
        val id = ids().last()
        // The lowercased first six letters of a name must find that exhibition alone.
        app.inView(hasSetTextAction()).performTextInput(name(id).take(6).lowercase())
        shows(listOf(id))
        app.inView(hasSetTextAction()).performTextReplacement("no such fair")
        app.waitForText(app.text(AppString.ExhibitionsSearchEmpty))
    }

    /** A new owner opens the exhibition [id] from the tab. */
    private fun openDetail(id: String): String {
        val email = openTab()
        app.waitForText(name(id))
        app.tap(name(id))
        app.waitForText(app.text(AppString.ExhibitionTabInfo))
        return email
    }

    @Test fun detailShowsDatesRubricsDescriptionVenueAndOrganizer() {
        val e = state.exhibition("exh-medtech-2026")
        openDetail(e.id)
        // Builds the detail the server returns, so its organizer fields and categories can be
        // compared with the screen.
        val dto = state.detailDto(e, app.server.store.users.values.first(), lang)
        listOfNotNull(
            e.text("description", lang), "${e.text("city", lang)}, ${e.text("venueAddress", lang)}",
            dto.organizerName, dto.organizerEmail,
            com.garderel.shared.exhibitions.ExhibitionDateFormat.range(dto.startDate, dto.endDate, lang),
        ).plus(dto.categories.map { it.translations!![lang]!! }).forEach { app.waitForText(it) }
        // Tapping the phone must start an intent whose data is the tel: URI of that number.
        app.tap(dto.organizerPhone!!)
        assertEquals("tel:${dto.organizerPhone}", shadowOf(app.app).nextStartedActivity.dataString)
    }

    @Test fun participantsSearchAndPageThenACompanyCardOpens() {
        // One participant per page, so the two extra exhibitors and medsoft appear only as pages
        // load.
        state.participantsPageSize = 1
        val id = "exh-medtech-2026"
        // Each app.account() call makes another company, and each gets an exhibitor participation
        // below.
        val others = List(2) { orgOf(app.account()) }
        others.forEach { state.participations["${it.id}:$id"] = Participation("${it.id}:$id", it.id, id, "exhibitor", null) }
        openDetail(id)
        app.tap(app.text(AppString.ExhibitionTabParticipants), substring = true)
        (others.map { it.name } + medsoft).forEach { app.waitForText(it) }
        app.inView(hasSetTextAction() and hasText(app.text(AppString.ExhibitionParticipantsSearch))).performTextInput(medsoft.take(3).lowercase())
        // Waits until the first extra company is filtered out while medsoft still shows.
        app.waitFor(15_000) {
            app.compose.onAllNodesWithText(others[0].name).fetchSemanticsNodes().isEmpty() &&
                app.compose.onAllNodesWithText(medsoft).fetchSemanticsNodes().isNotEmpty()
        }
        app.tap(medsoft)
        app.waitForText(app.text(AppString.CompanyTabAbout))
    }

    @Test fun messageAParticipantOpensAChat() {
        signedIn()
        app.restart("garderel://exhibitions/exh-medtech-2026")
        app.waitForText(app.text(AppString.ExhibitionTabInfo))
        app.tap(app.text(AppString.ExhibitionTabParticipants), substring = true)
        app.waitForText(medsoft)
        // The write button has no text, so it is found by its content description.
        app.inView(hasClickAction() and hasContentDescription(app.text(AppString.ActionWrite))).performClick()
        app.waitForText(app.text(AppString.ChatInputHint))
        app.waitForText(medsoft)
    }

    @Test fun requestAccessThenOpenMyStand() {
        val id = ids("upcoming").first()
        val email = openDetail(id)
        app.tap(app.text(AppString.AccessRequest))
        app.waitForText(app.text(AppString.AccessGranted))
        app.tap(app.text(AppString.ExhibitionMyStand))
        app.waitForText(app.text(AppString.StandTabMaterials))
        // Granted access must have created a participation for the owner's company.
        assertTrue(state.participation(orgOf(email).id, id) != null)
    }

    @Test fun failuresRetryAndWhoMayRequestAccess() {
        // The list fails while the server is away; Retry loads it once it is back.
        val email = signedIn()
        // Stopping the server before the first tap makes the list fail.
        app.server.stop()
        tapTab()
        app.waitForText(app.text(AppString.Retry))
        app.server.restart()
        app.tap(app.text(AppString.Retry))
        shows(ids())
        // An unknown exhibition shows the server's error.
        app.restart("garderel://exhibitions/no-such-exhibition")
        // The screen shows the localized error string for the server's NOT_FOUND code.
        app.waitForText(KoinPlatform.getKoin().get<ResourceProvider>().errorString("NOT_FOUND"))
        // No request for a past exhibition, nor for a member who is not the owner or an admin.
        app.restart("garderel://exhibitions/${ids("past").first()}")
        app.waitForText(app.text(AppString.ExhibitionTabInfo))
        app.compose.onNode(hasText(app.text(AppString.AccessRequest))).assertDoesNotExist()
        // Once the user is demoted to member, even an upcoming exhibition offers no request.
        app.server.store.userByEmail(email)!!.orgRole = "member"
        app.restart("garderel://exhibitions/${ids("upcoming").first()}")
        app.waitForText(app.text(AppString.ExhibitionTabInfo))
        app.compose.onNode(hasText(app.text(AppString.AccessRequest))).assertDoesNotExist()
    }
}
