/*
 * Runs the app's contact features end to end under Robolectric. Each test seeds users, contacts,
 * files and materials straight into the stub server held by the harness rule. It then signs in
 * through the UI or a deep link, acts on Compose nodes, and checks both the screen and the
 * server's stored state. The private helpers fake the device side: a QR decode posted to the
 * scanner view's handler, a network loss made by stopping the server and calling the registered
 * connectivity callbacks, and a file pick answered by the nested PickedFiles provider. Waits poll
 * through eventually, because the app loads asynchronously. The last test drives the offline queue
 * directly through Koin rather than through screens.
 */
package com.garderel.android

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.stubs.server.CatalogMaterial
import com.garderel.stubs.server.ContactAttachment
import com.garderel.stubs.server.ContactSide
import com.garderel.stubs.server.StoredFile
import com.garderel.stubs.server.StubContact
import com.garderel.stubs.server.User
import com.garderel.stubs.server.str
import com.garderel.stubs.server.text
import com.garderel.testing.AppHarness
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.R as ZxingR
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.UUID
import kotlin.random.Random
import com.garderel.data.AuthRepository
import com.garderel.data.offline.OfflineOp
import com.garderel.data.offline.OfflineSync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import kotlinx.serialization.json.put

/** Contacts, the contact card and the QR exchange, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * Gives each test its stub server (store, contacts, clock, notifications), the Compose test
     * handle and the launch, tap, type and wait helpers. Every helper below reaches the app only
     * through it.
     */
    @get:Rule val app = AppHarness()

    /** A signed-up company taking part in [exhibitions]; its user. */
    private fun company(vararg exhibitions: String = arrayOf(EXPO)): User =
        app.server.store.userByEmail(app.account())!!.also { it.org.exhibitionIds += exhibitions }

    /** Another company, named [name], that only appears as a contact. */
    private fun other(name: String): User = app.server.store.register(
        AppHarness.newEmail(), AppHarness.PASSWORD, name, (1_000_000_000L + Random.nextLong(8_999_999_999L)).toString(),
    ).also { it.org.exhibitionIds += EXPO }

    /** [scanner] scanned [scanned]'s code at the expo [secondsAgo] seconds ago. */
    private fun contact(scanner: User, scanned: User, status: String = "pending", secondsAgo: Long = 0): StubContact =
        StubContact(UUID.randomUUID().toString(), EXPO, ContactSide(scanner), ContactSide(scanned), app.server.clock.now().minusSeconds(secondsAgo))
            .also { it.status = status; app.server.contacts.contacts[it.id] = it }

    /** [user] uploaded [name] to [contact]. */
    private fun upload(contact: StubContact, user: User, name: String) {
        // One random id names the attachment and prefixes its storage path, so two uploads with
        // the same file name get distinct paths.
        val id = UUID.randomUUID().toString()
        val path = "contact-materials/${contact.id}/$id-$name"
        // The stored text is 19 characters long, which matches the size 19 given to the attachment
        // below.
        app.server.store.files[path] = StoredFile("%PDF-1.4 price list".toByteArray(), "application/pdf")
        // The attachment is added straight to the server's contact, so the app first sees it when
        // it loads the card.
        contact.attachments += ContactAttachment(id, user.org.id, user, id, name, "pdf", "application/pdf", 19, path, app.server.clock.now())
    }

    /** A material of [user]'s catalogue shared with contacts. */
    private fun catalogue(user: User, title: String): CatalogMaterial {
        val id = UUID.randomUUID().toString()
        // The material's bytes end with its title, which the archive test relies on when it reads
        // the downloaded copy.
        app.server.store.files["materials/$id.pdf"] = StoredFile("%PDF-1.4 $title".toByteArray(), "application/pdf")
        // The material points at the stored path and is registered in store.materials, which is
        // where the catalogue picker and the contact card find it.
        return CatalogMaterial(id, user.org.id, title, "pdf", "application/pdf", 20, "materials/$id.pdf", null, "public", app.server.clock.now())
            .also { app.server.store.materials[id] = it }
    }

    private fun signIn(user: User, deeplink: String? = null) {
        // The harness launches the app, signs in, and waits for the contacts tab label, so the
        // main screen is up before anything else runs.
        app.launch()
        app.signIn(user.email)
        app.waitForText(app.text(AppString.TabContacts))
        // A deep link is applied by restarting with it only after sign-in, so the link opens
        // inside a signed-in session.
        if (deeplink != null) app.restart(deeplink)
    }

    /**
     * Polls check until it returns true, with a 15 000 limit passed to the harness wait.
     */
    private fun eventually(check: () -> Boolean) = app.waitFor(15_000, check)

    /**
     * Matches by substring, so any node that still contains text counts as present.
     */
    private fun gone(text: String) = eventually { app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Taps the [label] button of the card that shows [owner]. */
    private fun tapIn(owner: String, label: String) =
        app.compose.onNode(hasClickAction() and hasText(label) and hasAnyAncestor(hasText(owner, substring = true))).performClick()

    /** A button without text, (not) inside a scrolling list: the tab bar's centre action, an archive row's contact link. */
    private fun iconButton(inList: Boolean) = app.compose.onAllNodes(
        hasClickAction() and SemanticsMatcher("no text") {
            // Keeps clickable nodes with no text and no content description. Outside a list a node
            // must also have the Button role; inside a list any role is accepted, which lets the
            // archive row's link match. onLast then picks the final match.
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
                (inList || it.config.getOrNull(SemanticsProperties.Role) == Role.Button)
        } and (if (inList) hasAnyAncestor(hasScrollToKeyAction()) else SemanticsMatcher("any") { true }),
    ).onLast()

    /**
     * The tab bar's centre action opens the QR screen, which shows one's own code first.
     */
    private fun tapCentreAction() = iconButton(inList = false).performClick()

    /**
     * The tab is found by its content description, because its icon has no text.
     */
    private fun tapTab() = app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.TabContacts))).performClick()

    /**
     * Takes the last scrollable node on screen as the list the test works on.
     */
    private fun list() = app.compose.onAllNodes(hasScrollToKeyAction()).onLast()

    /** [text] read by the camera: the decoder's result message to the scanner view, as zxing's decoder thread sends it. */
    private fun scan(text: String) {
        // Walks the whole view tree. single fails unless exactly one BarcodeView exists, so the
        // scanner must already be open.
        val view = views(activity().window.decorView).filterIsInstance<BarcodeView>().single()
        // Reads the view's private resultHandler by reflection, because decode results reach the
        // view only through that handler.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        // Posts the decode-succeeded message with a QR Result carrying text. The view handles it
        // as if a real decode had produced it, with no result points or image attached.
        handler.obtainMessage(ZxingR.id.zxing_decode_succeeded, BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
    }

    private fun scanAgain() {
        app.tap(app.text(AppString.QrScanAgain))
        // Waiting for the hint ensures the scanner view is back before the next scan() looks it
        // up.
        app.waitForText(app.text(AppString.QrScanHint))
    }

    private fun openScanner() {
        tapCentreAction()
        // The scan segment replaces one's own code with the camera view, which asks for the camera
        // permission unless it was granted first.
        app.tap(app.text(AppString.QrSegmentScan))
    }

    private fun activity(): Activity = app.activity { it }

    /**
     * Flattens the view tree depth first, with the root first and then each child subtree in
     * order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The device loses (or gets back) its network: the backend is out of reach and the system says so. */
    private fun network(up: Boolean) {
        // Stopping the server makes the backend unreachable. On the way up it restarts first, so
        // the server already answers when the app reacts to onAvailable.
        if (up) app.server.restart() else app.server.stop()
        val manager = shadowOf(app.app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        // Calls every callback registered with the shadowed ConnectivityManager, so the app's
        // connectivity watcher sees the change as the system would report it.
        manager.networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
    }

    /**
     * The URL a scanned code carries: the server's base URL, then /q/ and the token.
     */
    private fun link(token: String) = "${app.server.baseUrl}/q/$token"

    /**
     * Reads the seed exhibition's name in the app's current language, so the text matches what the
     * screen renders.
     */
    private fun exhibitionName(id: String = EXPO) = app.server.seed.exhibitions.first { it.str("id") == id }
        .text("name", KoinPlatform.getKoin().get<ResourceProvider>().language.value.code)!!

    /** The file the system picker hands back for the [label] action. */
    private fun pick(label: String, name: String, content: String) {
        // Registers the provider under the authority used in the URI below, so content resolver
        // queries for the picked file reach it.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
        // The content the app reads when it opens the URI comes from this registered stream, not
        // from the provider.
        shadowOf(app.app.contentResolver).registerInputStream(uri, content.byteInputStream())
        app.tap(label)
        app.compose.waitForIdle()
        val shadow = shadowOf(activity())
        // The app must have started a picker for result. The test asserts it is a GET_CONTENT
        // request, then answers it with RESULT_OK and the file URI.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun scanningAnotherCompanysCodeMakesTheContactOnBothSides() {
        val a = company()
        val b = company()
        // The code belongs to a, but b signs in and scans it, so b is the scanner and a is the
        // scanned side.
        val (token, _) = app.server.contacts.newQrToken(a)
        // The permission is granted beforehand, so the scanner opens without a permission request.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        signIn(b)
        openScanner()
        app.waitForText(app.text(AppString.QrScanHint))
        scan(link(token))
        app.waitForText(app.text(AppString.ContactStatusWaiting))
        app.waitForText(a.org.name)
        assertEquals(1, app.server.contacts.of(a).size)
        // One contact is stored, and both companies' lists return that same record.
        assertEquals(app.server.contacts.of(a), app.server.contacts.of(b))
    }

    @Test fun theContactsTabListsFoldersAllSearchPagesAndRefreshes() {
        val a = company()
        (1..21).forEach { n -> contact(a, other("Firm %02d".format(n)), "active", secondsAgo = 100L - n) }
        // Each firm n is 100 − n seconds old, so Firm 21 (79 s) is the newest and shows first, and
        // Firm 01 (99 s) is the oldest. Firm 01 is looked for only after Load more.
        signIn(a)
        tapTab()
        app.waitForText(exhibitionName())
        app.tap(exhibitionName())
        app.waitForText("Firm 21")
        // Scrolls to the item keyed "more", so the load-more button is composed before it is
        // tapped.
        list().performScrollToKey("more")
        app.tap(app.text(AppString.ContactsLoadMore))
        // performScrollToNode throws until a matching node exists, so runCatching turns it into a
        // poll that lasts until the next page arrives.
        eventually { runCatching { list().performScrollToNode(hasText("Firm 01")) }.isSuccess }
        list().performScrollToKey("search")
        app.type(app.text(AppString.ContactsSearchHint), "Firm 07")
        // Firm 21 disappearing first shows the filter applied. Firm 07 is then checked to remain.
        gone("Firm 21")
        app.waitForText("Firm 07")
        app.back()
        // Leaves the exhibition folder and opens the all-contacts folder, matched by substring
        // because the label carries more text.
        app.tap(app.text(AppString.ContactsAllFolder), substring = true)
        app.waitForText("Firm 21")
        // Live: a new contact arrives through the realtime socket.
        val live = contact(other("Firm 22"), a)
        app.server.contacts.notify(live, "contact.new", kotlinx.serialization.json.buildJsonObject { put("id", live.id); put("status", live.status) })
        app.waitForText("Firm 22")
        // Pulled: one the socket didn't announce.
        contact(a, other("Firm 23"), "active")
        // The pull gesture must fetch the new contact itself, because no event announced it.
        list().performTouchInput { swipeDown() }
        app.waitForText("Firm 23")
    }

    @Test fun aContactExchangedAndANotificationMadeNowShowTodaysTime() {
        val a = company()
        val contact = contact(other("Today Co"), a)
        val notification = app.server.notifications.notify(a.id, "plain", "Made today")
        // Formats an instant as hours and minutes in the JVM's default time zone.
        val time = { at: Instant -> SimpleDateFormat("HH:mm").format(Date.from(at)) }
        signIn(a, "garderel://contacts/${contact.id}")
        // The card's scanned-at line is built from the contact's server time, formatted as above.
        app.waitForText(app.text(AppString.ContactScannedAt, time(contact.at)))
        app.restart("garderel://notifications")
        app.waitForText("Made today")
        // The notification's creation time must show as the same kind of hours-and-minutes text.
        app.waitForText(time(notification.createdAt))
    }

    @Test fun anIncomingContactIsConfirmedOrDeclinedInTheList() {
        val a = company()
        // This contact is 10 seconds older than the next, so two is the newer of the pair.
        val one = contact(other("Buyer One"), a, secondsAgo = 10)
        val two = contact(other("Buyer Two"), a)
        signIn(a)
        tapTab()
        app.waitForText("Buyer One")
        // The newest comes first.
        tapIn("Buyer Two", app.text(AppString.ContactConfirm))
        // The server's status turning active proves the confirm reached the backend, not just the
        // screen.
        eventually { two.status == "active" }
        // A confirmed contact leaves this list of incoming contacts.
        gone("Buyer Two")
        tapIn("Buyer One", app.text(AppString.ContactDecline))
        app.waitForText(app.text(AppString.ContactDeclineTitle))
        // The dialog's decline button and the card's button both match, so onLast takes the
        // dialog's button.
        app.compose.onAllNodes(hasClickAction() and hasText(app.text(AppString.ContactDecline))).onLast().performClick()
        eventually { one.status == "declined" }
        gone("Buyer One")
    }

    @Test fun theContactCardShowsCompanyPersonExhibitionAndFilesAndABriefOffline() {
        val a = company()
        // These person fields feed the "first last · position" line checked below.
        val b = other("Seller Co").apply { firstName = "Irina"; lastName = "Petrova"; position = "Sales" }
        val c = contact(b, a)
        upload(c, b, "price-list.pdf")
        signIn(a)
        tapTab()
        app.waitForText("Seller Co")
        // The network drops after the list loaded but before the card opens, so the card can only
        // show a partial, offline version.
        network(up = false)
        app.tap("Seller Co", substring = true)
        app.waitForText(app.text(AppString.ContactOfflinePartial))
        network(up = true)
        app.waitForText("price-list.pdf")
        // The person line joins the full name and position with a middle dot.
        app.waitForText("Irina Petrova · Sales")
        app.waitForText(exhibitionName(), substring = true)
        // Once online data loads, the offline notice must go.
        gone(app.text(AppString.ContactOfflinePartial))
    }

    @Test fun aPrivateNoteAndLeadStatusPersist() {
        val a = company()
        val c = contact(other("Noted Co"), a, "active")
        signIn(a, "garderel://contacts/${c.id}")
        app.waitForText("Noted Co")
        app.type(app.text(AppString.ContactNoteHint), "Call back on Monday")
        app.tap(app.text(AppString.ActionSave))
        // a is the scanned side, so the note and lead status are stored on that side.
        eventually { c.scanned.note == "Call back on Monday" }
        app.tap(app.text(AppString.LeadHot))
        eventually { c.scanned.leadStatus == "hot" }
        // Restarting re-reads the card from the server, which proves the note persisted.
        app.restart("garderel://contacts/${c.id}")
        app.waitForText("Call back on Monday")
    }

    @Test fun aCatalogueMaterialIsAttachedAndRemoved() {
        val a = company()
        catalogue(a, "Catalogue 2027")
        val c = contact(other("Client Co"), a, "active")
        signIn(a, "garderel://contacts/${c.id}")
        app.waitForText("Client Co")
        app.tap(app.text(AppString.ContactAttachFromCatalog))
        app.waitForText("Catalogue 2027")
        app.tap("Catalogue 2027")
        // The attachment is matched by the material's title, since the contact gets a new
        // attachment entry rather than the material itself.
        eventually { c.attachments.any { it.title == "Catalogue 2027" } }
        app.waitForText(app.text(AppString.ContactAttachRemove))
        app.tap(app.text(AppString.ContactAttachRemove))
        eventually { c.attachments.isEmpty() }
    }

    @Test fun aFileAndAPhotoAreUploadedToAContact() {
        val a = company()
        val c = contact(other("Upload Co"), a, "active")
        signIn(a, "garderel://contacts/${c.id}")
        app.waitForText("Upload Co")
        // Answers the upload action's picker with a text file. PickedFiles reports its name as
        // offer.txt and its type as text/plain.
        pick(app.text(AppString.MaterialsUpload), "offer.txt", "our offer")
        app.waitForText("offer.txt")
        // The gallery action goes through the same picker path. The .jpg name makes the provider
        // report image/jpeg.
        pick(app.text(AppString.ChatAttachGallery), "stand.jpg", "jpeg bytes")
        app.waitForText("stand.jpg")
        assertEquals(listOf("offer.txt", "stand.jpg"), c.attachments.map { it.title })
        // The stored bytes of the first upload must equal the content the picker stream returned.
        assertEquals("our offer", String(app.server.store.files.getValue(c.attachments.first().path!!).bytes))
    }

    @Test fun anExchangedMaterialIsHiddenAndRestored() {
        val a = company()
        val b = other("Brochure Co")
        // The material belongs to b, the scanner, so it appears on a's card as exchanged material.
        catalogue(b, "Brochure B")
        val c = contact(b, a, "active")
        signIn(a, "garderel://contacts/${c.id}")
        app.waitForText("Brochure B")
        app.tap(app.text(AppString.ContactMaterialHide))
        // Hiding is recorded on a's side of the contact as one hidden entry.
        eventually { c.scanned.hidden.size == 1 }
        app.waitForText(app.text(AppString.ContactMaterialRestore))
        app.tap(app.text(AppString.ContactMaterialRestore))
        eventually { c.scanned.hidden.isEmpty() }
    }

    @Test fun fromAContactTheChatAndTheCompanyCardOpen() {
        val a = company()
        val b = other("Chatty Co")
        val c = contact(b, a, "active")
        signIn(a, "garderel://contacts/${c.id}")
        app.waitForText("Chatty Co")
        app.tap(app.text(AppString.ContactOpenChat))
        app.waitForText(app.text(AppString.ChatInputHint))
        app.back()
        app.waitForText(app.text(AppString.ContactOpenChat))
        // The company name also appears elsewhere on the card, so onLast picks the clickable link
        // that opens the company card.
        app.compose.onAllNodes(hasClickAction() and hasText("Chatty Co")).onLast().performClick()
        app.waitForText(app.text(AppString.CompanyTabAbout))
    }

    @Test fun theMaterialsArchiveFiltersSearchesOpensAFileAndItsContact() {
        val a = company()
        val b = other("Archive Co")
        catalogue(b, "Brochure B")
        val c = contact(b, a, "active")
        upload(c, b, "price-list.pdf")
        signIn(a)
        tapTab()
        app.tap(app.text(AppString.MaterialsArchiveTitle))
        app.waitForText("price-list.pdf")
        app.waitForText("Brochure B")
        // The chip labels end with a count of items per place. Tapping the contact chip leaves
        // only files attached to the contact, so the catalogue brochure disappears.
        app.tap("${app.text(AppString.MaterialsPlaceContact)} · 1")
        gone("Brochure B")
        app.tap("${app.text(AppString.MaterialsPlaceContact)} · 1")
        // After the contact chip is tapped again, the exhibition chip must show both items, the
        // uploaded file and the brochure.
        app.waitForText("${exhibitionName()} · 2")
        app.tap("${exhibitionName()} · 2")
        // A prefix of the title must leave only the brochure.
        app.type(app.text(AppString.MaterialsSearchHint), "Broch")
        gone("price-list.pdf")
        app.waitForText("Brochure B")
        app.tap("Brochure B")
        // The PDF is downloaded and handed to the viewer.
        var viewer: Intent? = null
        eventually {
            // Drains every started activity, keeping the last one whose title extra is the
            // brochure's.
            generateSequence { shadowOf(app.app).nextStartedActivity }.forEach { if (it.getStringExtra("title") == "Brochure B") viewer = it }
            viewer != null
        }
        // The downloaded copy's text ends with the title, which is how catalogue() wrote the
        // bytes.
        assertTrue(File(viewer!!.getStringExtra("file_path")!!).readText().endsWith("Brochure B"))
        // The archive row's text-free link opens the contact, whose card shows the open-chat
        // action.
        iconButton(inList = true).performClick()
        app.waitForText(app.text(AppString.ContactOpenChat))
    }

    @Test fun myCodeIsRefreshedAndShowsWhenItIsUnavailable() {
        val a = company()
        signIn(a)
        tapCentreAction()
        app.waitForText(app.text(AppString.QrMyHint))
        // The first token appears when the code screen opens. A second one for the same user shows
        // that the code is refreshed while the screen stays open.
        eventually { app.server.contacts.qrTokens.values.count { it.userId == a.id } == 1 }
        eventually { app.server.contacts.qrTokens.values.count { it.userId == a.id } == 2 }
        network(up = false)
        app.waitForText(app.text(AppString.NetworkErrorTitle))
        network(up = true)
        // After the network is back, Retry must clear the error state.
        app.tap(app.text(AppString.Retry))
        gone(app.text(AppString.NetworkErrorTitle))
    }

    @Test fun scanOutcomesOwnCompanyNoCommonExhibitionChoiceAndDeclined() {
        // a shares both exhibitions with both, shares none with stranger, and shares EXPO with
        // decliner. decliner's contact with a is already declined.
        val a = company(EXPO, OTHER_EXPO)
        val stranger = company(LONE_EXPO)
        val both = company(EXPO, OTHER_EXPO)
        val decliner = company()
        contact(a, decliner, "declined")
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        // A link opened from outside takes the same path as a scan: here, one's own code.
        signIn(a, "garderel://q/${app.server.contacts.newQrToken(a).first}")
        app.waitForText(app.text(AppString.QrOwnCompanyTitle))
        scanAgain()
        scan(link(app.server.contacts.newQrToken(stranger).first))
        // stranger is only at LONE_EXPO, so there is no common exhibition to record the contact
        // at.
        app.waitForText(app.text(AppString.QrNoExhibitionTitle))
        scanAgain()
        scan(link(app.server.contacts.newQrToken(decliner).first))
        // An earlier declined contact between the pair makes the scan end with no access.
        app.waitForText(app.text(AppString.QrNoAccessTitle))
        scanAgain()
        scan(link(app.server.contacts.newQrToken(both).first))
        // Two shared exhibitions make the app ask which one to use.
        app.waitForText(app.text(AppString.QrChooseExhibitionTitle))
        app.tap(exhibitionName(OTHER_EXPO), substring = true)
        app.waitForText(both.org.name)
        // The only contact made for both is recorded at the exhibition tapped, not at the default
        // one.
        assertEquals(OTHER_EXPO, app.server.contacts.of(both).single().exhibitionId)
    }

    @Test fun aDeniedCameraShowsTheWayToSettings() {
        // No camera permission is granted here, so opening the scanner must request it.
        signIn(company())
        openScanner()
        val shadow = shadowOf(activity())
        eventually { shadow.lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true }
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is delivered to the activity directly, as the system would deliver it after
        // the request.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.waitForText(app.text(AppString.QrCameraDenied))
        app.tap(app.text(AppString.QrOpenSettings))
        // The settings button must start the app details settings screen.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.app).nextStartedActivity.action)
    }

    @Test fun contactActionsMadeOfflineAreQueuedAndReplayedWhenTheNetworkIsBack() {
        val a = company()
        val b = company()
        // An incoming pending contact whose confirm is later made offline.
        val incoming = contact(other("Queue Co"), a)
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        signIn(a)
        tapTab()
        app.waitForText("Queue Co")
        openScanner()
        app.waitForText(app.text(AppString.QrScanHint))
        network(up = false)
        // Offline the scanned code can't be sent: the stand is asked to scan ours, and the scan waits in the queue.
        scan(link(app.server.contacts.newQrToken(b).first))
        app.waitForText(app.text(AppString.QrStandUnavailableTitle))
        app.back()
        app.tap("Queue Co", substring = true)
        app.waitForText(app.text(AppString.ContactConfirm))
        app.tap(app.text(AppString.ContactConfirm))
        // The confirm button disappears locally, yet the server status stays pending until replay.
        gone(app.text(AppString.ContactConfirm))
        assertEquals("pending", incoming.status)
        network(up = true)
        // Both queued actions reach the server once the network returns.
        eventually { incoming.status == "active" && app.server.contacts.of(b).size == 1 }
    }

    /**
     * runBlocking runs the body in a coroutine, so the repository and queue calls can be made
     * without any screen.
     */
    @Test fun theReplayFollowsQueueOrderWaitsOutTheNetworkAndDropsARefusal() = runBlocking {
        val a = company()
        val b = company()
        val refused = contact(other("Gone Co"), a)
        // Signs a in through the repository, so the queue's requests carry a's session.
        KoinPlatform.getKoin().get<AuthRepository>().login(a.email, AppHarness.PASSWORD)
        val sync = KoinPlatform.getKoin().get<OfflineSync>()
        // Queued offline: a scan (known locally by its client reference), a note on that new contact, and a confirm.
        sync.enqueue(OfflineOp.CreateContact("ref-1", link(app.server.contacts.newQrToken(b).first), null, 0), "ref-1")
        // The note targets ref-1, so it can only replay after the scan has produced a real
        // contact.
        sync.enqueue(OfflineOp.Note("ref-1", "Met at the stand", "hot"))
        sync.enqueue(OfflineOp.Confirm(refused.id))
        app.server.stop()
        // With the server stopped the drain sends nothing, yet nothing is dropped.
        sync.drain()
        // The note and the scan share ref-1, so two ids stay queued.
        assertEquals(setOf("ref-1", refused.id), sync.queuedContactIds())
        // Back online: the scan makes the contact, the note follows it there; the confirm of a contact
        // declined meanwhile is refused (409) and dropped.
        app.server.restart()
        // The contact is declined on the server while the confirm is still queued.
        refused.status = "declined"
        sync.drain()
        // Every queued operation is gone: the scan and note succeeded, and the refused confirm was
        // dropped.
        assertEquals(emptySet<String>(), sync.queuedContactIds())
        val made = app.server.contacts.of(b).single()
        // a scanned b's code, so the replayed note lands on the scanner side of the new contact.
        assertEquals("Met at the stand" to "hot", made.scanner.note to made.scanner.leadStatus)
        assertEquals("declined", refused.status)
    }

    /** The files a picker returns, with their display names. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Types are decided by file name, e.g. stand.jpg gives image/jpeg and offer.txt gives
         * text/plain.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".jpg")) "image/jpeg" else "text/plain"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * The authority that pick() both registers and builds its URIs with.
             */
            const val AUTHORITY = "test.picked"
        }
    }

    private companion object {
        /**
         * Seed exhibition ids. EXPO is the default for company() and for every contact the tests
         * create.
         */
        const val EXPO = "exh-medtech-2026"
        const val OTHER_EXPO = "exh-prodexpo-2027"
        const val LONE_EXPO = "exh-sibbuild-2027"
    }
}
