/*
 * Exercises the profile area through MainActivity against the stub server: personal data, avatar,
 * organisation, team, stand managers, password, language, theme, analytics consent and log-out.
 * Tests act on screen and then check the stub server's user, member, participation and profile
 * objects, which the server changes in place, so a held reference shows the result. openProfile is
 * the usual entry; logOut followed by signInAgain proves a new password or account works. Image
 * pickers and the share sheet are answered through Robolectric's activity shadows in pickImage and
 * sharedIntent.
 */
package com.garderel.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import coil.imageLoader
import com.garderel.stubs.server.Participation
import java.io.File
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.theme.ThemeMode
import com.garderel.shared.theme.ThemeStore
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import com.garderel.android.push.GarderelMessagingService
import com.garderel.shared.analytics.AnalyticsConsentStore
import com.garderel.shared.resources.AppString
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Profile, organisation, team, access and settings, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val app = AppHarness()

    /** Signs [email] in and opens the profile from Home's profile button. */
    private fun openProfile(email: String = app.account(), password: String = PASSWORD) {
        app.launch()
        app.signIn(email, password)
        app.waitForText(app.text(AppString.TabExhibitions))
        app.compose.onNode(hasContentDescription(app.text(AppString.ProfileTitle))).performClick()
        app.waitForText(app.text(AppString.Logout))
    }

    /** Taps Log out on the profile and confirms it. */
    private fun logOut() {
        app.waitForText(app.text(AppString.Logout))
        app.tap(app.text(AppString.Logout))
        // Two Log out texts are clickable; the last is the confirmation dialog's button.
        app.compose.onAllNodes(hasClickAction() and hasText(app.text(AppString.Logout))).onLast().performClick()
        app.waitForText(app.text(AppString.SignInTitle))
    }

    /** Signs in on the sign-in page shown after a log-out, whose form still holds what was typed before. */
    private fun signInAgain(email: String, password: String) {
        // The first two text fields, email then password, are cleared before typing again.
        app.compose.onAllNodes(hasSetTextAction()).apply { get(0).performTextClearance(); get(1).performTextClearance() }
        app.signIn(email, password)
        app.waitForText(app.text(AppString.TabExhibitions))
    }

    /** Waits until [condition] holds, the main looper moving on meanwhile (the app's work posted to it runs). */
    private fun waitFor(condition: () -> Boolean) = app.waitFor(condition = condition)

    /**
     * Waits until [condition] holds after a snackbar times out: 4 s of the looper's clock, each of its frames
     * (a focused field's cursor blinks) taking real time, so a busy machine needs far longer than a page's answer.
     */
    private fun waitOutSnackbar(condition: () -> Boolean) = app.waitFor(30_000, condition)

    /** Waits until a page that leaves by itself after its message has left: its [marker] no longer shows. */
    private fun waitForPageToLeave(marker: AppString) = waitOutSnackbar { app.compose.onAllNodes(hasText(app.text(marker))).fetchSemanticsNodes().isEmpty() }

    /**
     * The server's user for this email; the test fails if there is none.
     */
    private fun user(email: String) = app.server.store.userByEmail(email)!!

    @Test fun eachProfileRowOpensItsPageAndBackReturns() {
        val email = app.account()
        openProfile(email)
        // Each profile row's text mapped to something only its page shows.
        val pages = mapOf(
            email to hasText(app.text(AppString.ChangePhoto)),
            "Org ${email.substringBefore('@')}" to hasText(app.text(AppString.MyOrganization)),
            app.text(AppString.NavTeam) to hasContentDescription(app.text(AppString.TeamAddTitle)),
            app.text(AppString.NavAccess) to hasText(app.text(AppString.AccessSubtitle)),
            app.text(AppString.TabSecurity) to hasText(app.text(AppString.ChangePassword)),
            app.text(AppString.ThemeTitle) to hasText(app.text(AppString.ThemeSystem)),
            app.text(AppString.SelectLanguage) to hasText("English"),
        )
        // Each page is opened, recognised by its marker, and left with Back to the profile.
        for ((row, marker) in pages) {
            app.tap(row)
            waitFor { app.compose.onAllNodes(marker).fetchSemanticsNodes().isNotEmpty() }
            pressBack()
            app.waitForText(app.text(AppString.Logout))
        }
    }

    @Test fun personalInfoSaves() {
        val email = app.account()
        openProfile(email)
        app.tap(email)
        app.type(app.text(AppString.FieldFirstName), "Anna")
        app.type(app.text(AppString.FieldLastName), "Petrova")
        app.type(app.text(AppString.FieldPosition), "Sales")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText(app.text(AppString.SavedNotice))
        // The server's user holds all three values.
        assertEquals(listOf("Anna", "Petrova", "Sales"), user(email).let { listOf(it.firstName, it.lastName, it.position) })
        // The activity's Back (Espresso's may only hide the keyboard of the field last typed in).
        app.back()
        app.waitForText("Anna Petrova")
    }

    @Test fun anAvatarIsPickedCroppedAndShown() {
        val email = app.account()
        openProfile(email)
        app.tap(email)
        app.tap(app.text(AppString.ChangePhoto))
        pickImage()
        app.tap(app.text(AppString.CropApply))
        // Set on the server once the cropped image is uploaded.
        waitFor { user(email).avatarPath != null }
        // The page shows it: Coil holds the served image under the avatar's URL.
        waitFor { app.app.imageLoader.memoryCache!!.keys.any { it.key.endsWith(user(email).avatarPath!!) } }
    }

    @Test fun standManagersArePickedUpToTheLimit() {
        val email = app.account()
        val owner = user(email)
        val ivan = app.server.organizations.createMember(owner, AppHarness.newEmail(), PASSWORD).apply { firstName = "Ivan"; lastName = "Sidorov" }
        val petr = app.server.organizations.createMember(owner, AppHarness.newEmail(), PASSWORD).apply { firstName = "Petr"; lastName = "Orlov" }
        val exhibition = app.server.exhibitions.exhibitions.first()
        // The owner is already a manager.
        val participation = Participation("p-${owner.org.id}", owner.org.id, exhibition.id, "exhibitor", null).apply { managers += owner.id }
        app.server.exhibitions.participations[participation.id] = participation
        app.launch("garderel://access")
        app.signIn(email)
        app.waitForText(app.text(AppString.AccessManagersTitle))
        app.tap(app.text(AppString.AccessAddManager))
        app.waitForText("Petr Orlov")
        // One more pick makes two of the two allowed.
        app.tap("Ivan Sidorov")
        // Two of two are picked: the third can't be.
        app.waitForText("2/2", substring = true)
        // A tap on a third person leaves the count at two.
        app.tap("Petr Orlov")
        app.waitForText("2/2", substring = true)
        app.tap(app.text(AppString.ActionSave))
        waitFor { participation.managers.toSet() == setOf(owner.id, ivan.id) }
        app.waitForText("Ivan Sidorov", substring = true)
        // Only the newly added manager gets one notification, linking to access.
        waitFor { app.server.notifications.of(ivan.id).singleOrNull()?.deeplink == "garderel://access" }
        assertTrue(app.server.notifications.of(petr.id).isEmpty())
    }

    @Test fun changePasswordRejectsAWrongCurrentOneAndAcceptsTheRight() {
        val email = app.account()
        openProfile(email)
        app.tap(app.text(AppString.TabSecurity))
        app.tap(app.text(AppString.ChangePassword))
        app.waitForText(app.text(AppString.CurrentPassword))
        app.type(app.text(AppString.CurrentPassword), "wrong-password-9")
        app.type(app.text(AppString.NewPassword), "new-horse-2024")
        app.type(app.text(AppString.ConfirmPasswordHint), "new-horse-2024")
        app.tap(app.text(AppString.ChangePassword))
        // The error text the resources give for the server's wrong-password code.
        app.waitForText(KoinPlatform.getKoin().get<ResourceProvider>().errorString("AUTH_WRONG_PASSWORD"))
        // Only the current-password field is cleared; the new password fields keep what was typed.
        app.compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        app.type(app.text(AppString.CurrentPassword), PASSWORD)
        app.tap(app.text(AppString.ChangePassword))
        app.waitForText(app.text(AppString.PasswordChanged))
        // The page leaves by itself for Security once the message times out; Back leaves Security.
        waitForPageToLeave(AppString.CurrentPassword)
        app.back()
        logOut()
        signInAgain(email, "new-horse-2024")
    }

    @Test fun teamRoleChangeSticksAndAMemberIsDeactivatedAndReactivated() {
        val email = app.account()
        val owner = user(email)
        val member = app.server.organizations.createMember(owner, AppHarness.newEmail(), PASSWORD).apply { firstName = "Ivan"; lastName = "Sidorov" }
        openProfile(email)
        app.tap(app.text(AppString.NavTeam))
        app.waitForText("Ivan Sidorov")
        // Opens the member row's menu (the clickable node beside the name) and picks an action in
        // it.
        fun menu(action: AppString) {
            app.compose.onNode(hasClickAction() and hasAnySibling(hasText("Ivan Sidorov"))).performClick()
            app.tap(app.text(action))
        }
        menu(AppString.TeamMakeAdmin)
        app.waitForText(app.text(AppString.RoleAdmin))
        // The server's member object holds the new role.
        assertEquals("admin", member.orgRole)
        menu(AppString.TeamDeactivate)
        // Confirms in the dialog, whose button is the last node with that text.
        app.compose.onAllNodes(hasClickAction() and hasText(app.text(AppString.TeamDeactivate))).onLast().performClick()
        app.waitForText(app.text(AppString.StatusInactive), substring = true)
        assertFalse(member.active)
        menu(AppString.TeamReactivate)
        app.compose.onAllNodes(hasClickAction() and hasText(app.text(AppString.TeamReactivate))).onLast().performClick()
        waitFor { member.active }
    }

    /** The intent the app last handed to the system's share sheet. */
    private fun sharedIntent(): Intent {
        var chooser: Intent? = null
        waitFor {
            // Idled each poll so the app's posted work runs.
            shadowOf(Looper.getMainLooper()).idle()
            // Drains every recorded started activity and keeps the last chooser among them.
            generateSequence { shadowOf(app.app).nextStartedActivity }.forEach { if (it.action == Intent.ACTION_CHOOSER) chooser = it }
            chooser != null
        }
        // The chooser wraps the intent being shared in EXTRA_INTENT.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun inviteByEmailShareALinkAndCreateAMemberWhoCanSignIn() {
        val email = app.account()
        openProfile(email)
        app.tap(app.text(AppString.NavTeam))
        app.compose.onNode(hasContentDescription(app.text(AppString.TeamAddTitle))).performClick()
        app.waitForText(app.text(AppString.TeamInviteTitle))
        // The first email field is the invite form's.
        app.compose.onAllNodes(hasSetTextAction() and hasText(app.text(AppString.EmailHint)))[0].performTextInput("colleague@example.com")
        app.tap(app.text(AppString.TeamInviteSend))
        app.waitForText(app.text(AppString.TeamInviteSentToast, "colleague@example.com"))
        // The server's mail for that address holds an invite link.
        assertTrue(app.server.mail.lastLink("colleague@example.com")!!.contains("/invite/"))
        // The snackbar lies over the lower part of the page until it times out.
        waitOutSnackbar {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            app.compose.onAllNodes(hasText(app.text(AppString.TeamInviteSentToast, "colleague@example.com"))).fetchSemanticsNodes().isEmpty()
        }
        app.tap(app.text(AppString.TeamInviteCreate))
        val shared = sharedIntent()
        // The invitation token is the last path segment of the shared text.
        val token = shared.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfterLast('/')
        // A shared link's invitation is tied to no email.
        assertTrue(app.server.organizations.invitations[token]!!.email == null)
        val newEmail = AppHarness.newEmail()
        app.tap(app.text(AppString.TeamCreateManual))
        // The second email field belongs to the manual creation form.
        app.compose.onAllNodes(hasSetTextAction() and hasText(app.text(AppString.EmailHint)))[1].performTextInput(newEmail)
        app.type(app.text(AppString.PasswordHint), "member-pass-1")
        app.type(app.text(AppString.ConfirmPasswordHint), "member-pass-1")
        app.tap(app.text(AppString.ActionAdd))
        // The page tells that the member is made, then closes by itself to the team, which lists them.
        waitForPageToLeave(AppString.TeamInviteTitle)
        app.waitForText(newEmail)
        app.back()
        logOut()
        signInAgain(newEmail, "member-pass-1")
    }

    @Test fun languageAndThemeSwitchWhatShows() {
        openProfile()
        app.tap(app.text(AppString.SelectLanguage))
        app.tap("Русский")
        pressBack()
        // The Russian page's Log out label, then its language row.
        app.waitForText("Выйти")
        app.tap("Язык")
        app.tap("English")
        pressBack()
        app.waitForText("Log out")
        app.tap(app.text(AppString.ThemeTitle))
        app.tap(app.text(AppString.ThemeDark))
        // The theme store holds the pick itself, not only the screen.
        assertEquals(ThemeMode.Dark, KoinPlatform.getKoin().get<ThemeStore>().current)
    }

    @Test fun analyticsConsentPersists() {
        openProfile()
        // The switch's own action: a touch can miss while the page's sections still load above it and move it.
        app.inView(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        // One toggle leaves consent off in the store.
        assertFalse(KoinPlatform.getKoin().get<AnalyticsConsentStore>().enabledFlow.value)
        // After a restart the switch still reads off, so the choice persisted.
        app.restart()
        app.waitForText(app.text(AppString.TabExhibitions))
        app.compose.onNode(hasContentDescription(app.text(AppString.ProfileTitle))).performClick()
        app.waitForText(app.text(AppString.Logout))
        app.inView(isToggleable()).assertIsOff()
    }

    @Test fun logOutReturnsToSignInAndUnregistersThePushToken() {
        val email = app.account()
        openProfile(email)
        Robolectric.buildService(GarderelMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        waitFor { app.server.store.pushTokens.values.any { it.userId == user(email).id && it.token == "fcm-token-1" } }
        logOut()
        // Logging out removed every push token of the user from the server.
        assertTrue(app.server.store.pushTokens.values.none { it.userId == user(email).id })
    }

    /** Answers the photo picker the page opened with a picked image (a PNG file), as the system's picker does. */
    private fun pickImage() {
        // A real PNG file, removed when the JVM exits.
        val file = File.createTempFile("picked", ".png").apply { deleteOnExit() }
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.activity { activity ->
            val shadow = shadowOf(activity)
            // The picker request the page started; the result answers that same intent.
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun organizationEditsSaveWithCategoriesLogoAndBanner() {
        val email = app.account()
        openProfile(email)
        app.tap("Org ${email.substringBefore('@')}")
        app.tap(app.text(AppString.ActionEdit))
        app.waitForText(app.text(AppString.FieldCity))
        // The server's live profile object, read after each step.
        val profile = app.server.organizations.profile(user(email).org.id)
        app.tap(app.text(AppString.ChangeLogo))
        pickImage()
        app.tap(app.text(AppString.CropApply))
        waitFor { profile.logoPath != null }
        // A PNG was picked, yet the logo is stored as JPEG after cropping.
        assertEquals("image/jpeg", app.server.store.files[profile.logoPath]!!.contentType)
        app.tap(app.text(AppString.OrgBannerUpload))
        pickImage()
        app.tap(app.text(AppString.CropApply))
        waitFor { profile.bannerPath != null }
        app.tap(app.text(AppString.OrgLogoDelete))
        waitFor { profile.logoPath == null }
        app.type(app.text(AppString.FieldCity), "Kazan")
        app.tap(app.text(AppString.OrgCategoryAdd), substring = true)
        app.waitForText("Medicine")
        app.tap("Medicine")
        // Back closes the category picker before saving.
        pressBack()
        app.tap(app.text(AppString.ActionSave))
        app.waitForText(app.text(AppString.SavedNotice))
        assertEquals("Kazan", profile.city)
        // The picked category is stored as its id.
        assertEquals(listOf("cat-med"), profile.categoryIds)
    }
}
