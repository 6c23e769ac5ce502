package com.garderel.android

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.stubs.server.Participation
import com.garderel.testing.AppHarness
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Exhibitions (issue 8): the tab, its filters and search, the detail with its participants, access and the stand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ExhibitionsTest {
    @get:Rule val app = AppHarness()

    private val state get() = app.server.exhibitions
    private val lang get() = KoinPlatform.getKoin().get<ResourceProvider>().language.value.code
    private fun name(id: String) = state.exhibition(id).text("name", lang)!!
    private val allIds get() = state.exhibitions.map { it.id }

    /** The seed's exhibitions the screen shows, in its order. */
    private fun shown() = app.screenTexts().filter { t -> allIds.any { name(it) == t } }

    private fun shows(ids: List<String>) = runCatching {
        app.compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown() == ids.map(::name)
        }
    }.getOrElse { throw AssertionError("expected ${ids.map(::name)}, the screen shows ${app.screenTexts()}", it) }

    /** A new owner signs in and taps the Exhibitions tab; returns the e-mail. */
    private fun openTab(): String {
        val email = app.account()
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.TabExhibitions))).performClick() // the tab, not Home's exhibitions header
        return email
    }

    private fun ids(phase: String? = null) = state.exhibitions.filter { phase == null || state.phase(it) == phase }.map { it.id }

    private fun orgOf(email: String) = app.server.store.userByEmail(email)!!.org

    @Test fun browseSegmentsPagesAndRefresh() {
        state.pageSize = 1
        val email = openTab()
        shows(ids())
        app.tap(app.text(AppString.ExhibitionsFilterCurrent))
        shows(ids("current"))
        app.tap(app.text(AppString.ExhibitionsFilterUpcoming))
        shows(ids("upcoming"))
        app.tap(app.text(AppString.ExhibitionsFilterMine))
        app.waitForText(app.text(AppString.ExhibitionsEmpty))
        // The company starts to exhibit elsewhere; a pull refreshes the list.
        val id = ids("upcoming").first()
        state.participations["p"] = Participation("p", orgOf(email).id, id, "exhibitor", null)
        app.compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(app.text(AppString.ExhibitionsEmpty))))
            .performTouchInput { swipeDown() }
        shows(listOf(id))
    }
}
