/*
 * Compose UI tests run under Robolectric against components of the kit. The first test composes a
 * sign-in-like screen inside GarderelTheme and then switches the snapshot-backed mode from light
 * to dark. On each pass it reads the palette that a SideEffect captured, checks the field's error
 * state, the two spinners and the disabled buttons, and clicks back. The second test turns
 * collapsing off before a swipe and checks that the header above the page keeps its position. Both
 * tests rely on the rule chain, which registers the host activity before the compose rule launches
 * it.
 */
package com.garderel.android.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelTheme
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.shared.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A sign-in-like screen built from the kit, shown in the light and then the dark theme. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GarderelKitTest {
    // createComposeRule starts androidx.activity.ComponentActivity, which the app's manifest doesn't declare.
    private val registerHostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Registers ComponentActivity with the shadow package manager, so that the compose
            // rule's launch can resolve it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    private val compose = createComposeRule()

    /**
     * The outer rule's before() runs first, so the activity is registered by the time the compose
     * rule starts it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(registerHostActivity).around(compose)

    @Test fun kitScreenShowsItsStatesInBothThemesAndDisabledButtonsIgnoreClicks() {
        // Snapshot state, so each assignment in the loop recomposes the whole content under the
        // new theme.
        var mode by mutableStateOf(ThemeMode.Light)
        // Written from inside composition, so it holds whichever palette was composed last.
        var seen: Pair<GarderelColors, Color>? = null
        // There is one back click per theme pass, so this is expected to reach 2.
        var backs = 0
        // It must stay 0, because one button is loading and the other is disabled.
        var submits = 0
        compose.setContent {
            GarderelTheme(mode) {
                // Pairs the kit's colour set with Material's background, so that the test can
                // check both follow the same mode.
                val palette = LocalGarderelColors.current to MaterialTheme.colorScheme.background
                // SideEffect runs only after a successful composition, so the captured palette
                // matches what is on screen.
                SideEffect { seen = palette }
                GarderelScaffold(title = "Sign in", onBack = { backs++ }) { padding ->
                    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(spacingM)) {
                        GarderelTextField(value = "ann@", onValueChange = {}, label = "E-mail", error = "Invalid e-mail")
                        // Because the button is loading, the "Send" label never appears.
                        GarderelPrimaryButton("Send", { submits++ }, loading = true, size = GarderelButtonSize.Large, fullWidth = true)
                        GarderelPrimaryButton("Save", { submits++ }, enabled = false, size = GarderelButtonSize.Large)
                        GarderelLoader()
                    }
                }
            }
        }
        // One matcher is used both for the count at 108 and for finding the loading button at 110.
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        val palettes = mutableListOf<Color>()
        for (theme in listOf(ThemeMode.Light, ThemeMode.Dark)) {
            mode = theme
            // Lets the recomposition and its SideEffect finish before the pair is read. Without
            // this, the pair could still hold the previous mode's palette.
            compose.waitForIdle()
            // Both routes of the palette (the Garderel colours and Material's scheme) follow the mode.
            val (colors, materialBackground) = seen!!
            // This is true only on the Dark pass.
            assertEquals(theme == ThemeMode.Dark, colors.isDark)
            assertEquals(colors.background, materialBackground)
            // One background is collected per pass, so the list ends with exactly two entries.
            palettes += materialBackground

            compose.onNodeWithText("Sign in").assertIsDisplayed()
            compose.onNodeWithText("E-mail").assertIsDisplayed()
            compose.onNodeWithText("Invalid e-mail").assertIsDisplayed()
            // The field is found by its set-text action. Passing a non-null error must add the
            // Error semantics key.
            compose.onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            // The loading button shows a spinner instead of its label; the loader is the other spinner.
            compose.onNodeWithText("Send").assertDoesNotExist()
            compose.onAllNodes(loading).assertCountEquals(2)

            // In the merged tree the spinner's semantics fold into the clickable node, so the
            // descendant match needs the unmerged tree. The click must not reach submits.
            compose.onNode(hasClickAction() and hasAnyDescendant(loading), useUnmergedTree = true).assertIsNotEnabled().performClick()
            compose.onNodeWithText("Save").assertIsDisplayed().assertIsNotEnabled().performClick()
            // The back control is the clickable node next to the title text.
            compose.onNode(hasClickAction() and hasAnySibling(hasText("Sign in"))).performClick()
        }
        assertEquals(0, submits)
        assertEquals(2, backs)
        // Different light and dark backgrounds show that the colours themselves changed, not only
        // the isDark flag.
        assertNotEquals(palettes[0], palettes[1])
    }

    /**
     * The poster is empty and the page is a tagged LazyColumn of 60 rows, enough to scroll.
     */
    @Test fun theDetailPosterStaysWhenTheCallerNoLongerLetsItCollapse() {
        var collapsible by mutableStateOf(true)
        compose.setContent {
            GarderelTheme(ThemeMode.Light) {
                // Read during composition, so the lambda passed below returns the value from that
                // composition. Changing collapsible recomposes the scaffold with a new lambda.
                val allowed = collapsible
                GarderelDetailScaffold(
                    onBack = {}, compactTitle = "Expo", tabs = listOf("Info"), selectedIndex = 0, onSelected = {},
                    canScrollForward = { allowed },
                    poster = {},
                    header = { Text("Expo header") },
                    page = { LazyColumn(Modifier.testTag("page")) { items(60) { Text("Row $it") } } },
                )
            }
        }
        // Collapsing is turned off before any swipe, so the scaffold may not collapse at any point
        // in this test.
        collapsible = false
        compose.waitForIdle()
        // The header's top is taken before the swipe so it can be compared with its top
        // afterwards.
        val headerTop = compose.onNodeWithText("Expo header").getUnclippedBoundsInRoot().top
        compose.onNodeWithTag("page").performTouchInput { swipeUp() }
        compose.waitForIdle()
        // The pull goes to the page, which scrolled; the poster and the header under it did not move.
        compose.onNodeWithText("Row 0").assertDoesNotExist()
        // The comparison is exact: any collapse would shift this position.
        assertEquals(headerTop, compose.onNodeWithText("Expo header").getUnclippedBoundsInRoot().top)
    }
}
