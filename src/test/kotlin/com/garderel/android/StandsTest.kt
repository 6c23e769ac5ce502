/*
 * Robolectric tests for a company's stand and its own material catalogue, driven through
 * MainActivity against the stub server. ownStand registers a participation for the signed-in
 * user's company, and catalogueFile puts a material's bytes and record into the store. openStand
 * and openOwnCatalogue open the screens, after which taps on material titles and sheet actions
 * change server objects the tests then read directly. File picking is faked by the PickedFiles
 * provider together with the content resolver's shadow: pick answers the activity the app started
 * for a result. started and openedFiles drain Robolectric's queue of started intents. Two upload
 * tests hold a server-side object's lock so that the progress state can be seen before the upload
 * lands.
 */
package com.garderel.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.garderel.android.ui.files.PdfPreviewActivity
import com.garderel.shared.materials.MaterialsViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.stand.StandViewModel
import com.garderel.stubs.server.CatalogMaterial
import com.garderel.stubs.server.Participation
import com.garderel.stubs.server.StoredFile
import com.garderel.stubs.server.User
import com.garderel.testing.AppHarness
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Stands and the own material catalogue, through MainActivity signed in against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StandsTest {
    /**
     * A new harness for each test instance, and so for each test.
     */
    @get:Rule val app = AppHarness()

    /**
     * Set by ownStand; a test that reads user or stand before calling it fails with an
     * uninitialised-property error.
     */
    private lateinit var user: User
    private lateinit var stand: Participation

    /** A new company (its owner signed up, who staffs it) with a stand at a seed exhibition. */
    private fun ownStand(description: String? = null) {
        val email = app.account()
        // first throws if no stored user has the account's email.
        user = app.server.store.users.values.first { it.email == email }
        // The id is built from the organisation id, so there is one stand per company in a test.
        stand = Participation("stand-${user.org.id}", user.org.id, "exh-medtech-2026", "exhibitor", null)
        // A null description leaves the stand without one.
        stand.standDescription = description
        // Making the user a manager is what lets the stand screen offer editing and uploads.
        stand.managers += user.id
        app.server.exhibitions.participations[stand.id] = stand
        // Enrols the company in the stand's exhibition.
        user.org.exhibitionIds += stand.exhibitionId
    }

    /** The owner opens garderel://stands/ID and signs in; the stand shows. */
    private fun openStand(tab: AppString? = null) {
        // The link is given at launch before sign-in; once signed in, the app opens the stand it
        // carried.
        app.launch("garderel://stands/${stand.id}")
        app.signIn(user.email)
        // The Materials tab label marks that the stand screen is showing.
        app.waitForText(app.text(AppString.StandTabMaterials))
        // An optional tab is tapped, then the compose rule waits until the UI is idle.
        tab?.let { app.tap(app.text(it)); app.compose.waitForIdle() }
    }

    /** A file of a company's catalogue (shown on its stands); the own company's by default. */
    private fun catalogueFile(
        title: String, name: String, mime: String, bytes: ByteArray, orgId: String = user.org.id, visibility: String = "public",
    ): CatalogMaterial {
        // A random id keeps materials with the same file name apart.
        val id = UUID.randomUUID().toString()
        // The storage path has the form materials/<org>/<id>-<name>; it ties the record to the
        // stored bytes.
        val path = "materials/$orgId/$id-$name"
        // The bytes are stored under the path before the record that points at them exists.
        app.server.store.files[path] = StoredFile(bytes, mime)
        // The kind is "pdf" only for exactly application/pdf; anything else is stored as "image".
        // The size is the byte count, and the link is null because this is a file.
        return CatalogMaterial(
            id, orgId, title, if (mime == "application/pdf") "pdf" else "image", mime, bytes.size.toLong(), path, null,
            visibility, app.server.clock.now(),
        ).also { app.server.store.materials[id] = it }
    }

    /** Opens the action sheet of the material titled [title] and taps [action]. */
    private fun materialAction(title: String, action: AppString) {
        // Tapping a material's title opens its action sheet.
        app.tap(title)
        app.tap(app.text(action))
    }

    /** Waits for an activity started with an intent [matching]. */
    private fun started(matching: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        // found keeps the first match across polls. The sequence pulls intents until the queue is
        // empty, so intents that don't match are consumed and dropped. For example, if the queue
        // holds a VIEW intent and then the PDF viewer's, a search for the viewer throws away the
        // VIEW intent.
        waitUntil { found = found ?: generateSequence { shadowOf(app.app).nextStartedActivity }.firstOrNull(matching); found != null }
        return found!!
    }

    /** The files handed so far to the PDF viewer or to another app. */
    private fun openedFiles() = generateSequence { shadowOf(app.app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW || it.component?.className == PdfPreviewActivity::class.java.name }.toList()

    /**
     * Polls for up to 15 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = app.waitFor(15_000, condition)

    @Test fun homesStandCardOpensTheStandOnMaterialsThenAbout() {
        ownStand("Hall 3, stand B-12")
        catalogueFile("Price list 2027", "prices.pdf", "application/pdf", PDF)
        app.launch()
        app.signIn(user.email)
        // The materials pill of Home's card for the stand at the current exhibition, scrolled to in Home's feed.
        app.waitForText(app.text(AppString.HomeStandMaterials), substring = true)
        app.scrollToText(app.text(AppString.HomeStandMaterials), substring = true)
        // The pill opens the stand on its Materials tab, where the seeded file is listed.
        app.tap(app.text(AppString.HomeStandMaterials), substring = true)
        app.waitForText("Price list 2027")
        app.tap(app.text(AppString.StandTabAbout))
        // The About tab shows the stand's description.
        app.waitForText("Hall 3, stand B-12")
    }

    @Test fun theDescriptionSavesAndSurvivesAReload() {
        ownStand("Hall 3")
        openStand()
        app.waitForText("Hall 3")
        // The edit control is the clickable node that is a sibling of the description's title.
        app.compose.onNode(hasClickAction() and hasAnySibling(hasText(app.text(AppString.StandDescriptionTitle)))).performClick()
        // Inside the editor, the only text field is the description.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Hall 5, stand C-7")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText("Hall 5, stand C-7")
        // Saving writes to the server's participation object itself.
        assertEquals("Hall 5, stand C-7", stand.standDescription)
        // The relaunch reloads the stand from the server, so the new text has to come from the
        // saved value.
        app.restart("garderel://stands/${stand.id}")
        app.waitForText("Hall 5, stand C-7")
    }

    @Test fun aPickedFileUploadsWithProgressAndAppears() {
        ownStand()
        openStand(AppString.StandTabMaterials)
        app.tap(app.text(AppString.MaterialsAddAction))
        app.tap(app.text(AppString.ChatAttachFile))
        // The stub server adds the upload to the stand only once it can take the stand's lock.
        synchronized(stand) {
            pick(PickedFiles.offer("brochure.pdf", "application/pdf", PDF))
            app.waitForText(app.text(AppString.MaterialsUploading))
        }
        app.waitForText("brochure.pdf")
        // single fails unless exactly one stand-only material exists.
        val stored = app.server.stands.standOnly[stand.id]!!.single()
        // The stored bytes must match the picked file byte for byte.
        assertArrayEquals(PDF, app.server.store.files[stored.path]!!.bytes)
    }

    @Test fun aLinkIsAddedRenamedMadePrivateTakenOffTheStandAndDeleted() {
        ownStand()
        openStand(AppString.StandTabMaterials)
        app.tap(app.text(AppString.MaterialsAddAction))
        app.tap(app.text(AppString.MaterialsAddLink))
        app.type(app.text(AppString.MaterialsLinkTitleHint), "Factory tour")
        app.type(app.text(AppString.MaterialsLinkUrlHint), "https://video.example/tour")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText("Factory tour")
        // A link added from a stand is kept as stand-only material and holds its URL in link.
        val link = app.server.stands.standOnly[stand.id]!!.single()
        assertEquals("https://video.example/tour", link.link)

        materialAction("Factory tour", AppString.MaterialsRename)
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Plant tour")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText("Plant tour")
        // The rename changes the server's material object in place.
        assertEquals("Plant tour", link.title)

        materialAction("Plant tour", AppString.MaterialsVisibilityContacts)
        app.waitForText(app.text(AppString.MaterialsVisibilityContacts), substring = true)
        // The contacts visibility action stores "contacts".
        assertEquals("contacts", link.visibility)

        materialAction("Plant tour", AppString.StandOnStand)
        app.waitForText(app.text(AppString.StandHiddenHint))
        // Taking the material off the stand records its id in the stand's off-stand set.
        assertEquals(setOf(link.id), app.server.stands.offStand[stand.id])

        materialAction("Plant tour", AppString.ActionDelete)
        app.waitForText(app.text(AppString.StandMaterialsEmpty))
        // After the delete, the stand's stand-only list is empty; it isn't removed.
        assertEquals(emptyList<CatalogMaterial>(), app.server.stands.standOnly[stand.id])
    }

    @Test fun aPdfOpensInThePdfViewerAndAnotherTypeInAnotherApp() {
        ownStand()
        catalogueFile("Price list", "prices.pdf", "application/pdf", PDF)
        catalogueFile("Stand photo", "stand.png", "image/png", PNG)
        openStand(AppString.StandTabMaterials)
        materialAction("Price list", AppString.MaterialsOpen)
        // A PDF goes to the in-app viewer, whose file_path extra names a local copy of the
        // downloaded bytes.
        val pdf = started { it.component?.className == PdfPreviewActivity::class.java.name }
        assertArrayEquals(PDF, File(pdf.getStringExtra("file_path")!!).readBytes())

        materialAction("Stand photo", AppString.MaterialsOpen)
        val view = started { it.action == Intent.ACTION_VIEW }
        // Other types are handed to other apps through a VIEW intent on the app's own ".files"
        // authority, with the MIME type set.
        assertEquals("${app.app.packageName}.files", view.data!!.authority)
        assertEquals("image/png", view.type)
        // The content path resolves against the cache directory to the copy that was handed over.
        assertArrayEquals(PNG, File(app.app.cacheDir, view.data!!.path!!).readBytes())
    }

    // Tall enough that Home's company card, below the stand's card, is composed whichever of the two loads first.
    @Config(qualifiers = "h1600dp")
    @Test fun theOwnCatalogueTakesAnUploadAndALinkRenamesSwitchesVisibilityAndDeletes() {
        // Starts from an empty own catalogue.
        openOwnCatalogue()
        app.tap(app.text(AppString.MaterialsAddAction))
        app.tap(app.text(AppString.ChatAttachFile))
        // The stub server adds the upload to the catalogue only once it can take the company's lock.
        synchronized(user.org) {
            pick(PickedFiles.offer("catalogue.pdf", "application/pdf", PDF))
            app.waitForText(app.text(AppString.MaterialsUploading))
        }
        app.waitForText("catalogue.pdf")
        // single fails unless the catalogue holds exactly the uploaded file.
        val file = app.server.store.materials.values.single()
        assertArrayEquals(PDF, app.server.store.files[file.path]!!.bytes)

        app.tap(app.text(AppString.MaterialsAddAction))
        app.tap(app.text(AppString.MaterialsAddLink))
        app.type(app.text(AppString.MaterialsLinkTitleHint), "Showroom")
        app.type(app.text(AppString.MaterialsLinkUrlHint), "https://video.example/showroom")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText("Showroom")
        // The link is told apart from the file by having a URL.
        val link = app.server.store.materials.values.single { it.link != null }

        materialAction("Showroom", AppString.MaterialsRename)
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Showroom 360")
        app.tap(app.text(AppString.ActionSave))
        app.waitForText("Showroom 360")
        assertEquals("Showroom 360", link.title)

        // The tap switches the link from public to contacts, as the assertion below checks.
        materialAction("Showroom 360", AppString.MaterialsVisibilityPublic)
        app.waitForText(app.text(AppString.MaterialsVisibilityContacts), substring = true)
        assertEquals("contacts", link.visibility)

        materialAction("catalogue.pdf", AppString.ActionDelete)
        // Waits until no node shows the deleted file's name.
        waitUntil { app.compose.onAllNodesWithText("catalogue.pdf").fetchSemanticsNodes().isEmpty() }
        // Only the link is left in the store.
        assertEquals(listOf(link), app.server.store.materials.values.toList())
    }

    @Config(qualifiers = "h1600dp")
    @Test fun aPickedFileThatCannotBeReadIsSkipped() {
        openOwnCatalogue()
        app.tap(app.text(AppString.MaterialsAddAction))
        app.tap(app.text(AppString.ChatAttachFile))
        // Deleted, or its access revoked: the resolver can't open it. Nothing is uploaded, and the app goes on.
        pick(PickedFiles.unreadable("gone.pdf"))
        // For 2 seconds no material may appear in the store.
        assertFalse(app.happensWithin(2_000) { app.server.store.materials.isNotEmpty() })
        // The screen returns to the empty catalogue, with no crash.
        app.waitForText(app.text(AppString.CompanyMaterialsEmpty))
        assertTrue(app.server.store.materials.isEmpty())
    }

    @Test fun aVisitorSeesOnlyWhatIsOnTheStandAndContactsOnlyMaterialsLocked() {
        // A seed stand's id joins the organisation id and the exhibition id.
        val seedStand = "org-medsoft:exh-medtech-2026"
        catalogueFile("Public brochure", "brochure.pdf", "application/pdf", PDF, orgId = "org-medsoft")
        // A contacts-only material, which a visitor who isn't a contact sees locked.
        val locked = catalogueFile("Dealer prices", "prices.pdf", "application/pdf", PDF, orgId = "org-medsoft", visibility = "contacts")
        val off = catalogueFile("Old catalogue", "old.pdf", "application/pdf", PDF, orgId = "org-medsoft")
        // Marked off the stand, so it must not be listed to anyone.
        app.server.stands.offStand[seedStand] = mutableSetOf(off.id)
        // A new account unrelated to the stand's company.
        val visitor = app.account()
        app.launch("garderel://stands/$seedStand")
        app.signIn(visitor)
        app.waitForText(app.text(AppString.StandTabMaterials))
        app.tap(app.text(AppString.StandTabMaterials))
        app.waitForText("Public brochure")
        // The locked material is listed with the locked hint.
        app.waitForText(app.text(AppString.StandLockedHint), substring = true)
        assertEquals(0, app.compose.onAllNodesWithText("Old catalogue").fetchSemanticsNodes().size)
        // A visitor gets no add action.
        assertEquals(0, app.compose.onAllNodesWithText(app.text(AppString.MaterialsAddAction)).fetchSemanticsNodes().size)
        // A locked material opens nothing.
        app.tap(locked.title)
        app.compose.waitForIdle()
        // The tap on the locked item started neither the PDF viewer nor a VIEW intent.
        assertEquals(emptyList<Intent>(), openedFiles())
    }

    @Test fun aFakePdfOrAMissingFileShowsTheOpenErrorAndStartsNothing() {
        ownStand()
        // Declared as a PDF but holding other bytes.
        catalogueFile("Spec sheet", "spec.pdf", "application/pdf", "not a pdf".toByteArray())
        val gone = catalogueFile("Floor plan", "plan.png", "image/png", PNG)
        openStand(AppString.StandTabMaterials)
        // The file's bytes are removed after the stand has loaded, so the material is listed but
        // can't be downloaded.
        app.server.store.files.remove(gone.path)
        // The message is read from the shared module's string resources.
        val error = app.app.getString(com.garderel.shared.R.string.file_open_error)
        for (title in listOf("Spec sheet", "Floor plan")) {
            materialAction(title, AppString.MaterialsOpen)
            // Waits for this material's toast; the reset then clears it, so the next pass can't
            // match the earlier toast.
            waitUntil { ShadowToast.getTextOfLatestToast() == error }
            ShadowToast.reset()
        }
        // Neither failure may start an activity.
        assertEquals(emptyList<Intent>(), openedFiles())
    }

    @Test fun blankNamesAndLinksAreRefused() {
        ownStand()
        val material = catalogueFile("Price list", "prices.pdf", "application/pdf", PDF)
        openStand()
        // View models built directly in the test; the stand model is started on the own stand.
        val stands = StandViewModel().apply { start(stand.id) }
        val catalogue = MaterialsViewModel()
        // Waits until the stand has loaded and the catalogue has finished loading.
        waitUntil { stands.viewState.value.stand != null && !catalogue.viewState.value.isLoading }
        // The view models refuse a blank name or link before any request.
        stands.renameMaterial(material.id, "  ")
        catalogue.rename(material.id, "")
        catalogue.addLink("  ", "https://video.example/a")
        catalogue.addLink("Tour", " ")
        // No field marks a request in flight, so none was sent.
        assertEquals(null, stands.viewState.value.busyMaterialId)
        assertEquals(null, catalogue.viewState.value.busyId)
        assertEquals(false, catalogue.viewState.value.uploading)
        // A blank link that reaches the server is refused there, and the stand shows the error.
        stands.addLink(" ", " ")
        // Waits for the server's refusal to reach the view state.
        waitUntil { stands.viewState.value.operationError != null }
        assertEquals("Price list", material.title)
        // The catalogue still holds only the seeded material, unchanged.
        assertEquals(listOf(material), app.server.store.materials.values.toList())
        // No stand-only entry was created for the stand.
        assertEquals(null, app.server.stands.standOnly[stand.id])
    }

    /** Signs the owner in and opens the own company's card on Materials from Home's company card; nothing in it yet. */
    private fun openOwnCatalogue() {
        // ownStand gives the company a stand, so Home shows its stands section.
        ownStand()
        app.launch()
        app.signIn(user.email)
        // Home's company card: its materials button opens the own company's card on Materials.
        app.waitForText(app.text(AppString.HomeStandsTitle))
        // Scrolls to the company card, found by the organisation's name.
        app.scrollToText(user.org.name)
        // The materials button is found by its content description and opens the company's card on
        // Materials.
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.CompanyMaterialsManage))).performClick()
        app.waitForText(app.text(AppString.CompanyMaterialsEmpty))
    }

    /** Answers the picker the app started with [uri], as the system's file picker does. */
    private fun pick(uri: Uri) = app.activity { activity ->
        val shadow = shadowOf(activity)
        // receiveResult looks up the pending for-result request by its intent and answers it with
        // RESULT_OK and the picked uri as data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The files a user picks: content://picked/N with a display name and a type; their bytes through the resolver's shadow. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = files[uri]?.second
        /**
         * Returns one row with the display name and size for a known uri, and an empty cursor
         * otherwise.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                files[uri]?.let { (name, _, bytes) -> addRow(arrayOf<Any>(name, bytes.size)) }
            }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

        companion object {
            /**
             * Name, MIME type and bytes for each picked uri, kept in the companion and shared by
             * all instances.
             */
            private val files = mutableMapOf<Uri, Triple<String, String, ByteArray>>()

            /** A picked file whose stream the resolver can't open. */
            fun unreadable(name: String): Uri = offer(name, "application/pdf", PDF).also {
                // The test relies on this supplier, registered after the one offer sets, being the
                // one used for this uri, so opening the stream throws.
                shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { throw FileNotFoundException("$it is gone") }
            }

            fun offer(name: String, mime: String, bytes: ByteArray): Uri {
                // Registers the provider under the "picked" authority, so the resolver's type and
                // query calls reach it.
                Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
                return Uri.parse("content://picked/${files.size}").also {
                    files[it] = Triple(name, mime, bytes)
                    // Each open gets a fresh stream over the same bytes.
                    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
                }
            }
        }
    }

    /**
     * Fixed byte payloads that the tests store, upload and compare against the bytes read back.
     */
    companion object {
        val PDF = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".toByteArray()
        val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 0)
    }
}
