/*
 * Robolectric tests that drive the app shell and Home through MainActivity against the stub server
 * in the harness. signedInHome sets the server clock to a fixed day and enrols the signed-in
 * user's company in the MEDTECH exhibition. It then runs the test's prepare block to seed
 * participations, materials and contacts, and only after that launches and signs in, so Home's
 * first load already sees the seeded data. The tests then switch tabs, follow deep links through
 * restart, recreate the activity and cut the network, checking the list through scrolling and the
 * screen through waits.
 */
package com.garderel.android

import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garderel.shared.resources.AppString
import com.garderel.stubs.server.CatalogMaterial
import com.garderel.stubs.server.ContactSide
import com.garderel.stubs.server.Participation
import com.garderel.stubs.server.StubContact
import com.garderel.stubs.server.User
import com.garderel.testing.AppHarness
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main shell and Home, signed in through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ShellHomeTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own harness
     * with its server, compose rule and app controls.
     */
    @get:Rule val app = AppHarness()

    /**
     * A getter, so each use reads the harness's server at that moment.
     */
    private val server get() = app.server

    /** Signs a new user in and waits for Home; the server's day lies inside MedTech Forum 2026 (15–19 Dec 2026). */
    private fun signedInHome(prepare: (User) -> Unit = {}): User {
        // Moves the stub clock forward by the gap in whole seconds between its current time and
        // the target instant, so the server's "now" falls inside the exhibition. It must run
        // before launch, so that Home's first load sees that day.
        server.advanceClock((Instant.parse("2026-12-16T10:00:00Z").epochSecond - server.clock.now().epochSecond).seconds)
        // The harness's account email has to resolve to a stored user; checkNotNull fails the test
        // at once if it does not.
        val me = checkNotNull(server.store.userByEmail(app.account()))
        // Enrolling the company in the exhibition is what lets Home show the current exhibition's
        // sections for it.
        me.org.exhibitionIds += MEDTECH
        // Runs before launch, so whatever the test seeds is already on the server when Home first
        // loads.
        prepare(me)
        app.launch()
        app.signIn(me.email)
        // The greeting carries the user's email, so seeing it confirms that sign-in finished and
        // Home rendered.
        see(app.text(AppString.HomeGreeting, me.email))
        return me
    }

    /** A user of another organisation named [company], at MedTech too. */
    private fun company(company: String): User =
        server.store.register(AppHarness.newEmail(), AppHarness.PASSWORD, company, (1_000_000_000L + Random.nextLong(8_999_999_999L)).toString())
            .also { it.org.exhibitionIds += MEDTECH }

    /** [scanner] scanned [scanned]'s QR code at MedTech: pending until [scanned] resolves it. */
    private fun contact(scanner: User, scanned: User, status: String = "pending") =
        StubContact(UUID.randomUUID().toString(), MEDTECH, ContactSide(scanner), ContactSide(scanned), server.clock.now())
            .also { it.status = status; server.contacts.contacts[it.id] = it }

    /**
     * Matching the text and the content description together, plus a click action, picks the
     * bottom-bar item and not other nodes that show the same label.
     */
    private fun tab(label: String) = app.compose.onNode(hasClickAction() and hasText(label) and hasContentDescription(label)).performClick()

    /** Waits for [text]; on a timeout, tells what the screen shows. */
    private fun see(text: String, substring: Boolean = false) = app.waitForText(text, substring, WAIT_MS)

    /**
     * Waits until Home's list holds [text] ([held]) or no longer does. The list keeps its first shown item when
     * sections load above it, so what it holds is found by scrolling, not by what it shows.
     */
    private fun inList(text: String, held: Boolean = true) = runCatching {
        // Polls until a scroll to the text succeeds exactly when held is true. With held = false
        // it therefore waits for the scroll to start failing. A timeout is rethrown as an
        // AssertionError that lists the texts on screen.
        app.waitFor(WAIT_MS) { runCatching { app.scrollToText(text, substring = true) }.isSuccess == held }
    }.getOrElse { throw AssertionError("\"$text\" ${if (held) "not" else "still"} in the list; the screen shows ${app.screenTexts()}", it) }

    /**
     * Checks the current semantics tree once, with no waiting; an exact text match is needed.
     */
    private fun shows(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun theFourTabsSwitch() {
        signedInHome()
        tab(app.text(AppString.TabExhibitions))
        // The Exhibitions tab lists the seed exhibitions, so one seed name shows that the tab
        // switched.
        see("AgroVolga 2026")
        tab(app.text(AppString.TabContacts))
        // A new user has no contacts and no chats, so each tab shows its empty state.
        see(app.text(AppString.ContactsEmpty))
        tab(app.text(AppString.TabChats))
        see(app.text(AppString.ChatsEmpty))
        tab(app.text(AppString.TabHome))
        see(app.text(AppString.HomeSearchHint))
    }

    @Test fun homeShowsTheDashboardFromTheServer() {
        signedInHome { me ->
            server.exhibitions.participations["p-home"] = Participation("p-home", me.org.id, MEDTECH, "exhibitor", null).also { it.managers += me.id }
            // Two materials in the catalogue, one taken off the stand: the stand shows one.
            for (id in listOf("m-shown", "m-off")) {
                // Each material is a public video link with no stored file, so the stand needs no
                // file bytes to list it.
                server.store.materials[id] = CatalogMaterial(id, me.org.id, id, "video_link", null, null, null, "https://example.org/$id", "public", server.clock.now())
            }
            // With one of the two materials marked off the stand, the stand card's count must read
            // 1.
            server.stands.offStand["p-home"] = mutableSetOf("m-off")
            // The user scanned this company and the contact is already active, so it shows as an
            // ordinary contact.
            contact(me, company("Volga Bakery"), status = "active")
            // Here the other company scanned the user, and the contact is left pending, so it
            // belongs in the pending-requests section.
            contact(company("MedSoft Labs"), me)
        }
        // Only presence in the list is checked, not order; each entry is found by scrolling, since
        // sections load above the first item.
        for (text in listOf(
            app.text(AppString.ContactsPendingTitle), "MedSoft Labs", app.text(AppString.HomeStandMaterials) + " · 1", "Volga Bakery",
            app.text(AppString.CompanySetupTitle), app.text(AppString.CompanyVisitkaTitle), "Siberian Building Week 2027",
        )) {
            inList(text)
        }
    }

    @Test fun acceptingAPendingRequestMovesItToContacts() {
        // Set inside the prepare block, so the test can read the server's contact object
        // afterwards.
        var request: StubContact? = null
        signedInHome { me -> request = contact(company("MedSoft Labs"), me) }
        inList(app.text(AppString.ContactConfirm))
        // Confirms the only pending request shown.
        app.tap(app.text(AppString.ContactConfirm))
        // The pending section disappears once its last request is resolved.
        inList(app.text(AppString.ContactsPendingTitle), held = false)
        // The server mutates the stored contact itself, so its status reads as the server now
        // holds it.
        assertEquals("active", request!!.status)
        inList("MedSoft Labs")
    }

    @Test fun pullToRefreshReloads() {
        val me = signedInHome()
        inList(app.text(AppString.CompanyVisitkaTitle))
        // The name is changed directly in the store after Home has loaded, so the UI still shows
        // the old name until a reload.
        me.org.name = "Renamed Trade"
        // The first scrollable node is taken as Home's list.
        val list = app.compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        // Scrolls back to the top first, so the downward swipe is read as a pull to refresh and
        // not as a scroll.
        list.performScrollToIndex(0)
        // The swipe ends 300 px below the node's bottom edge, so the drag is long enough to
        // trigger the refresh.
        list.performTouchInput { swipeDown(endY = bottom + 300f) }
        inList("Renamed Trade")
    }

    @Test fun aDeepLinkOpensItsOverlayAndBackReturns() {
        signedInHome()
        // restart relaunches with this link as the intent's data; the exhibition overlay opens,
        // and its description is shown.
        app.restart("garderel://exhibitions/$MEDTECH")
        see("Equipment and digital services for clinics.")
        // Back closes the overlay and leaves Home underneath.
        app.back()
        see(app.text(AppString.HomeSearchHint))
        // A tab link opens that tab and not an overlay.
        app.restart("garderel://chats")
        see(app.text(AppString.ChatsEmpty))
    }

    @Test fun aDeepLinkIsFollowedOnceThoughTheActivityIsRecreated() {
        signedInHome()
        app.restart("garderel://exhibitions/$MEDTECH")
        see("Equipment and digital services for clinics.")
        app.back()
        see(app.text(AppString.HomeSearchHint))
        // A rotation recreates the activity with the intent that brought the link; the link is not followed again.
        app.recreate()
        see(app.text(AppString.HomeSearchHint))
        // happensWithin reports whether the overlay text shows up within 3 seconds, and it must
        // not.
        assertFalse(app.happensWithin(3_000) { shows("Equipment and digital services for clinics.") })
    }

    @Test fun homeGreetsInTheLanguageChosenInTheProfile() {
        val me = signedInHome()
        // The profile entry is found by its content description.
        app.compose.onNode(hasContentDescription(app.text(AppString.ProfileTitle))).performClick()
        app.tap(app.text(AppString.SelectLanguage))
        // The language list shows each language under its own name, so this label is fixed.
        app.tap("Русский")
        app.back()
        // The first back closes the language picker and the second closes the profile.
        app.back()
        // The expected greeting is looked up again after the switch and must show on Home.
        see(app.text(AppString.HomeGreeting, me.email))
    }

    @Test fun deepLinksReachTheirTabOrOverlayAndBackClosesTheOverlay() {
        var request: StubContact? = null
        signedInHome { me ->
            request = contact(company("MedSoft Labs"), me)
            server.exhibitions.participations["p-link"] = Participation("p-link", me.org.id, MEDTECH, "exhibitor", null).also { it.managers += me.id }
        }
        app.restart("garderel://notifications")
        see(app.text(AppString.NotificationsEmpty))
        app.back()
        see(app.text(AppString.HomeSearchHint))
        // A link carrying a contact's id opens that contact, whose pending state offers the
        // confirm action.
        app.restart("garderel://contacts/${request!!.id}")
        see(app.text(AppString.ContactConfirm))
        app.back()
        see(app.text(AppString.HomeSearchHint))
        // The stand overlay shows its exhibition's name.
        app.restart("garderel://stands/p-link")
        see("MedTech Forum 2026")
        // Following the tab link from inside the stand overlay has to leave the overlay and show
        // the Contacts tab: the pending section is visible and Home's search hint is gone.
        app.restart("garderel://contacts")
        see(app.text(AppString.ContactsPendingTitle))
        assertTrue(!shows(app.text(AppString.HomeSearchHint)))
    }

    @Test fun theBellCountsUnreadNotificationsAndOpensThem() {
        // The notification is created before launch, so the unread count is already there on the
        // first load.
        signedInHome { me -> server.notifications.notify(me.id, "plain", "Stand approved") }
        val bell = hasContentDescription(app.text(AppString.NavNotifications)) and hasClickAction()
        // The bell reports its unread count as its state description, so this waits for a
        // clickable bell whose state is "1".
        app.waitFor(WAIT_MS) {
            app.compose.onAllNodes(bell and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "1")).fetchSemanticsNodes().isNotEmpty()
        }
        app.compose.onNode(bell).performClick()
        // Clicking the bell opens the notification list.
        see("Stand approved")
        app.back()
        see(app.text(AppString.HomeSearchHint))
    }

    @Test fun offlineAnOverlayIsRefusedWithAToastAndTheOfflineCardShows() {
        signedInHome()
        // With the server stopped, no request can succeed.
        server.stop()
        val connectivity = checkNotNull(app.app.getSystemService(ConnectivityManager::class.java))
        val network = connectivity.activeNetwork
        // Robolectric's shadow hands onLost to every network callback the app registered, so the
        // app sees the network drop. activeNetwork is read first, and the !! fails the test if
        // there was none.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network!!) }
        // The offline card shows up in Home's list.
        inList(app.text(AppString.HomeOfflineTitle))
        app.tap(app.text(AppString.HomeSearchHint))
        // Tapping search would open an overlay; offline it is refused, and a toast with the
        // offline hint is shown instead.
        assertEquals(app.text(AppString.OfflineSectionHint), ShadowToast.getTextOfLatestToast())
        // The refused tap leaves Home in place, with the offline card still showing.
        assertTrue(shows(app.text(AppString.HomeOfflineTitle)))
        // The profile still opens while offline.
        app.compose.onNode(hasContentDescription(app.text(AppString.ProfileTitle)) and hasClickAction()).performClick()
        see(app.text(AppString.ProfileTitle))
    }

    private companion object {
        /**
         * Id of the seed exhibition whose dates contain the day set by signedInHome.
         */
        const val MEDTECH = "exh-medtech-2026"
        /** Generous: the machine is shared, and a loaded one answers slowly. */
        const val WAIT_MS = 30_000L
    }
}
