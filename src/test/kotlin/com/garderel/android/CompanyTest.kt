/*
 * Tests the company screens end to end under Robolectric. Each test signs in a fresh account of
 * its own organisation, then drives search, the card's tabs, bookmarks, reports and the write
 * action. It checks results on screen and in the stub server's records. Seed organisations, users
 * and materials are looked up by id in the stub store, or added to it, before the screen that
 * shows them opens. The last test calls CompaniesRepository directly to pin down the server's
 * bookmark, search and report rules.
 */
package com.garderel.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.garderel.data.ApiException
import com.garderel.data.CompaniesRepository
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.stubs.server.CatalogMaterial
import com.garderel.stubs.server.User
import com.garderel.stubs.server.companies
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Company cards, bookmarks, reports and company search, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // tall enough for the whole About tab, whose list composes only what shows
class CompanyTest {
    @get:Rule val app = AppHarness()

    /**
     * Display name of the seeded organisation that tests find in search and among exhibition
     * participants.
     */
    private val medSoft = "МедСофт"

    /** Signs in a new user of a new organisation; that user. */
    private fun signedIn(): User {
        val email = app.account()
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        // Returns the store record, so tests can use the user's organisation id.
        return app.server.store.userByEmail(email)!!
    }

    /** Home's search entry → the company search, [query] typed, then the company named [name] tapped. */
    private fun openFromSearch(query: String, name: String) {
        // The first tap opens search, and typing goes into its field, which carries the same hint.
        // The About tab then shows that the card has opened.
        app.tap(app.text(AppString.HomeSearchHint))
        app.type(app.text(AppString.HomeSearchHint), query)
        app.waitForText(name)
        app.tap(name)
        app.waitForText(app.text(AppString.CompanyTabAbout))
    }

    @Test fun searchShowsBookmarksBeforeTypingAndFindsACompanyByPartOfItsName() {
        val user = signedIn()
        // Bookmarked on the server before search opens, so the empty-query view lists it.
        app.server.companies.setBookmark(user, "org-sibstroy", true)
        app.tap(app.text(AppString.HomeSearchHint))
        app.waitForText(app.text(AppString.CompanyBookmarksTitle))
        app.waitForText("СибСтройМаш")
        app.type(app.text(AppString.HomeSearchHint), "хлеб")
        app.waitForText("Волжский хлеб")
        // Once a query is typed, results replace the bookmarks, and the bookmarked company must be
        // gone from the screen.
        assertTrue("СибСтройМаш" !in app.screenTexts())
    }

    @Test fun theCardShowsAboutExhibitionsMaterialsAndTeamFromTheSeed() {
        signedIn()
        val store = app.server.store
        val org = store.orgs.getValue("org-medsoft")
        // A team member and a catalogue material are added to the seeded organisation before its
        // card loads, so the Team and Materials tabs list them.
        store.users["anna"] = User("anna", "anna@medsoft.example", store.hash(PASSWORD), org, "owner").apply {
            firstName = "Анна"; lastName = "Петрова"; position = "Директор"
        }
        store.materials["m1"] = CatalogMaterial(
            "m1", org.id, "Каталог МИС", "video_link", null, null, null, "https://medsoft.example/cat", "public", store.clock.now(),
        )
        openFromSearch("медс", medSoft)
        // The description expected in the app's current language, read from the server's company
        // data.
        app.waitForText(app.server.exhibitions.companies.getValue(org.id)["description"]!!.jsonObject[lang()]!!.jsonPrimitive.content)
        app.waitForText("https://medsoft.example")
        app.tap(app.text(AppString.CompanyTabExhibitions))
        app.waitForText(app.server.exhibitions.exhibition("exh-medtech-2026").text("name", lang())!!)
        app.tap(app.text(AppString.CompanyTabMaterials))
        app.waitForText("Каталог МИС")
        app.tap(app.text(AppString.CompanyTabTeam))
        app.waitForText("Анна Петрова")
    }

    @Test fun aBookmarkSetOnTheCardShowsInSearch() {
        val user = signedIn()
        openFromSearch("хлеб", "Волжский хлеб")
        app.tap(app.text(AppString.CompanyBookmarkAdd))
        app.waitForText(app.text(AppString.CompanyBookmarkRemove))
        // The server flag is polled, because the request is not tied to the button's state change.
        app.waitFor { app.server.companies.bookmarked(user, "org-volzhsky-hleb") }
        app.back()
        // Back on search with an empty query, the bookmarks section now appears.
        app.waitForText(app.text(AppString.CompanyBookmarksTitle))
    }

    @Test fun aReportNeedsItsDetailsAndIsStoredWithItsReason() {
        signedIn()
        openFromSearch("хлеб", "Волжский хлеб")
        app.tap(app.text(AppString.CompanyReport))
        app.waitForText(app.text(AppString.CompanyReportTitle))
        // Send is disabled while no reason or details are given.
        app.compose.onNode(hasClickAction() and hasText(app.text(AppString.CompanyReportSend))).assertIsNotEnabled()
        app.tap(app.text(AppString.ReportReasonSpam))
        // Choosing fraud after spam replaces the reason, so the stored report carries fraud.
        app.tap(app.text(AppString.ReportReasonFraud))
        app.type(app.text(AppString.CompanyReportDetails), "Takes prepayment, never ships")
        app.tap(app.text(AppString.CompanyReportSend))
        app.waitForText(app.text(AppString.CompanyReportSentBody))
        val report = app.server.companies.reports.single()
        assertEquals("org-volzhsky-hleb" to "fraud", report.orgId to report.reason)
        assertEquals("Takes prepayment, never ships", report.details)
    }

    @Test fun writeFromACardOpenedAmongAnExhibitionsParticipantsOpensAChat() {
        val user = signedIn()
        val exhibition = app.server.exhibitions.exhibition("exh-medtech-2026").text("name", lang())!!
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.TabExhibitions))).performClick()
        app.waitForText(exhibition)
        app.tap(exhibition)
        app.waitForText(app.text(AppString.ExhibitionTabParticipants), substring = true)
        app.tap(app.text(AppString.ExhibitionTabParticipants), substring = true)
        app.waitForText(medSoft)
        app.tap(medSoft)
        app.waitForText(app.text(AppString.CompanyTabAbout))
        app.tap(app.text(AppString.ActionWrite))
        // The bookmark action vanishing shows the card has been left for the chat.
        app.waitFor(15_000) { app.text(AppString.CompanyBookmarkAdd) !in app.screenTexts() }
        app.waitForText(app.text(AppString.ChatInputHint))
        // A thread now exists between exactly the user's organisation and the seeded one.
        assertTrue(app.server.exhibitions.threads.values.any { it.orgIds == setOf(user.org.id, "org-medsoft") })
    }

    @Test fun theOwnCompanysCardOffersEditingAndItsMaterials() {
        val user = signedIn()
        // The last 8 characters of the own name serve as the query, so search matches part of a
        // name.
        openFromSearch(user.org.name.takeLast(8), user.org.name)
        // The own Materials tab manages the catalogue.
        app.tap(app.text(AppString.CompanyTabMaterials))
        app.waitForText(app.text(AppString.MaterialsAddAction))
        // Edit on the own card leads to the organisation settings screen.
        app.tap(app.text(AppString.ActionEdit))
        app.waitForText(app.text(AppString.MyOrganization))
    }

    @Test fun reportBookmarkAndSearchRulesOfTheServer() {
        val user = signedIn()
        val companies = KoinPlatform.getKoin().get<CompaniesRepository>()
        // Runs block and compares the ApiException's code. If block succeeds, the null cannot be
        // cast, and another exception type fails the cast, so the test fails either way.
        fun refused(code: String, block: suspend () -> Unit) =
            assertEquals(code, (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).code)
        runBlocking {
            // A bookmark persists on the card and in the list until it is taken off again.
            assertTrue(companies.setBookmark("org-medsoft", true))
            assertTrue(companies.card("org-medsoft").bookmarked)
            assertEquals(listOf("org-medsoft"), companies.bookmarks().map { it.id })
            // setBookmark returns the new state, so removing the bookmark returns false.
            assertFalse(companies.setBookmark("org-medsoft", false))
            assertFalse(companies.card("org-medsoft").bookmarked)
            assertTrue(companies.bookmarks().isEmpty())
            // Search pages by the limit asked for.
            assertEquals(1, companies.search("о", limit = 1).size)
        }
        // A report needs a known reason and details of at least 5 characters; never on the own company.
        refused("VALIDATION_ERROR") { companies.report("org-medsoft", "", "Sells counterfeits") }
        // The raw text is 5 characters, so it is refused only because the server trims it: " abc "
        // becomes "abc", which is 3.
        refused("VALIDATION_ERROR") { companies.report("org-medsoft", "spam", " abc ") }
        runBlocking {
            assertFalse(companies.report("org-medsoft", "spam", "Sells counterfeits").alreadyOpen)
            // While the first is open, a second report of the same organisation gives it back.
            assertTrue(companies.report("org-medsoft", "other", "Still selling them").alreadyOpen)
        }
        refused("ORG_FORBIDDEN") { companies.report(user.org.id, "spam", "Sells counterfeits") }
        // Only the first accepted report is stored. The repeat returned the open one, and the
        // refused calls stored nothing.
        assertEquals(1, app.server.companies.reports.size)
    }

    /**
     * The current language code, used to pick the server's localized texts.
     */
    private fun lang() = KoinPlatform.getKoin().get<ResourceProvider>().language.value.code
}
