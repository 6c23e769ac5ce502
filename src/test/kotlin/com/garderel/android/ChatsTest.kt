/*
 * Drives the chats UI end to end under Robolectric. The AppHarness rule supplies the app, the stub
 * server and the UI helpers. Each test creates two accounts: A signs in through the screens, and B
 * acts only through the HTTP calls in Peer. Tests launch the activity, either plain or on a chats
 * deep link, then check both the screen and the server's stored threads, marks and messages. They
 * poll with timeouts, because sending, loading and realtime delivery finish asynchronously.
 * Stopping and restarting the server inside a test produces the offline and failure states.
 */
package com.garderel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.garderel.data.MessagesRepository
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.resources.AppString
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Chats through MainActivity against the stub server. The signed-in user is A; B, of another
 * organisation, acts through the server's REST API as a second device would, so what B does reaches A
 * over the realtime socket.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * JUnit creates a new test instance, and so a new harness, for each test method.
     */
    @get:Rule val app = AppHarness()

    /**
     * A's sign-in email, as returned by app.account().
     */
    private lateinit var a: String
    private lateinit var b: Peer

    @Before fun accounts() {
        a = app.account()
        // Constructing Peer logs B in at once, so the stub server must already answer when @Before
        // runs.
        b = Peer(app.account())
        // FileProvider keeps the roots of the first app it served in a static map; each test's app has a new cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** A signed in, on the Home tab or the screen of [deeplink]. */
    private fun signedIn(deeplink: String? = null) {
        app.launch(deeplink)
        app.signIn(a)
        // With a deeplink the caller waits for its own screen. Without one, the Exhibitions tab
        // label shows that the shell is up.
        if (deeplink == null) app.waitForText(app.text(AppString.TabExhibitions))
    }

    /**
     * Looked up on each access and asserted non-null, so it is valid only after accounts() has
     * created A.
     */
    private val aUser get() = app.server.store.userByEmail(a)!!
    /**
     * The name the tests expect for B's organisation: "Org " plus the local part of B's email, so
     * b7@x gives "Org b7".
     */
    private val bOrg get() = "Org ${b.email.substringBefore('@')}"

    /** B opens the thread with A's company and writes [body]; the thread's id. */
    private fun bWrites(body: String): String = b.thread(aUser.org.id).also { b.send(it, body) }

    private fun chatsTab() = app.tap(app.text(AppString.TabChats))

    /** The composer's text field, and its send and attach buttons: the last and (with no file chosen) first clickables beside the field. */
    private fun typeMessage(text: String) = app.type(app.text(AppString.ChatInputHint), text)
    /**
     * The order follows the semantics tree, so rearranging the composer changes which buttons
     * onFirst and onLast hit.
     */
    private fun composerButtons() = app.compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()))
    private fun send() = composerButtons().onLast().performClick()

    private fun messagesOf(id: String) = app.server.chats.messagesOf(id)
    /**
     * Allows 15 seconds for conditions that wait on server round trips and realtime delivery.
     */
    private fun waitFor(condition: () -> Boolean) = app.waitFor(15_000, condition)

    /**
     * With the server stopped before the tab opens, the list shows Retry. After the restart, Retry
     * must load B's thread. A later message must then arrive live, and the server's unread count
     * of 2 must show as the text "2".
     */
    @Test fun theListRefreshesAndFollowsNewMessagesLive() {
        signedIn()
        bWrites("Hello from B")
        app.server.stop()
        chatsTab()
        app.waitForText(app.text(AppString.Retry))
        app.server.restart()
        app.tap(app.text(AppString.Retry))
        app.waitForText(bOrg)
        app.waitForText("Hello from B")
        val id = bWrites("Second news")
        app.waitForText("Second news")
        // A has opened nothing yet, so both of B's messages are still unread on the server.
        assertEquals(2, app.server.chats.unread(app.server.chats.thread(id, aUser), aUser))
        app.waitForText("2")
    }

    @Test fun favouriteMuteAndMoveChangeTheSegments() {
        signedIn()
        val id = bWrites("Catalogue inside")
        chatsTab()
        app.waitForText(bOrg)
        // Long-presses the row containing B's organisation name, then taps the menu item. Waiting
        // for the item first keeps the tap from running before the menu is shown.
        fun menu(action: AppString) {
            app.compose.onNode(hasClickAction() and hasText(bOrg, substring = true)).performTouchInput { longClick() }
            app.waitForText(app.text(action))
            app.tap(app.text(action))
        }
        menu(AppString.ChatFavoriteAdd)
        menu(AppString.ChatMuteNotifications)
        // Waits until the row shows the muted icon before the menu is opened again.
        app.compose.waitUntil(5_000) { app.compose.onAllNodes(hasContentDescription(app.text(AppString.ChatNotificationsMuted))).fetchSemanticsNodes().isNotEmpty() }
        menu(AppString.ChatMoveToBroadcast)
        // The object is read once and then polled, so the wait ends only if the server changes
        // this same object as requests land.
        val mark = app.server.chats.mark(id, aUser)
        app.compose.waitUntil(5_000) { mark.folder == "broadcast" }
        assertTrue(mark.favorite && mark.muted)
        // Moving sends the thread to Broadcast and empties Messages. Favouring does not depend on
        // the folder, so Favorites still lists the thread.
        app.tap(app.text(AppString.ChatsSegmentBroadcast))
        app.waitForText(bOrg)
        app.tap(app.text(AppString.ChatsSegmentMessages))
        app.waitForText(app.text(AppString.ChatsEmpty))
        app.tap(app.text(AppString.ChatsSegmentFavorites))
        app.waitForText(bOrg)
    }

    /**
     * B writes twice before A signs in. The deep link must show both messages, mark the thread
     * read, register A as viewing it, and keep it at zero unread while a third message arrives
     * live.
     */
    @Test fun aConversationOpensByLinkWithItsHistoryIsMarkedReadAndFollowsLiveMessagesAndPresence() {
        val id = bWrites("First words")
        b.send(id, "Price list attached soon")
        signedIn("garderel://chats/$id")
        app.waitForText("Price list attached soon")
        app.waitForText("First words")
        val thread = app.server.chats.thread(id, aUser)
        waitFor { app.server.chats.unread(thread, aUser) == 0 }
        waitFor { id in app.server.realtime.viewedThreads(aUser.id) }
        b.send(id, "Are you at the stand?")
        app.waitForText("Are you at the stand?")
        // A message that arrives while the thread is open is read straight away, so the count goes
        // back to zero.
        waitFor { app.server.chats.unread(thread, aUser) == 0 }
    }

    @Test fun aSentMessageGoesToTheOtherSideAndAnEmptyOneIsNot() {
        val id = bWrites("Hi")
        signedIn("garderel://chats/$id")
        app.waitForText("Hi")
        // Pressed with an empty field. The server ends with exactly two messages only if this
        // press sent nothing.
        send()
        typeMessage("Hello, B")
        send()
        app.waitForText("Hello, B")
        waitFor { messagesOf(id).size == 2 }
        assertEquals(listOf("Hi", "Hello, B"), messagesOf(id).map { it.body })
        // The reply is stored under A's account.
        assertEquals(a, messagesOf(id).last().author.email)
    }

    @Test fun aPickedFileIsSentAndOpens() {
        val id = bWrites("Send the spec")
        signedIn("garderel://chats/$id")
        app.waitForText("Send the spec")
        val bytes = "Specification v2".toByteArray()
        val uri = Uri.parse("content://com.garderel.test/spec")
        // Robolectric's content resolver serves these bytes for the URI that the faked picker
        // returns below.
        shadowOf(app.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        composerButtons().onFirst().performClick()
        app.tap(app.text(AppString.ChatAttachFile))
        // Catches the GET_CONTENT intent the app started and answers it with the registered URI,
        // as a system picker would.
        app.activity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The chosen file's formatted size appears in the composer before sending.
        app.waitForText(ChatFormat.fileSize(bytes.size.toLong()))
        send()
        waitFor { messagesOf(id).size == 2 }
        val sent = messagesOf(id).last().files.single()
        // The server stored exactly the picked bytes under the attachment's path.
        assertArrayEquals(bytes, app.server.store.files[sent.path]!!.bytes)
        app.waitForText(sent.title)
        app.tap(sent.title)
        var view: Intent? = null
        // Drains the started activities until an ACTION_VIEW appears, since other intents may be
        // queued ahead of it.
        waitFor { generateSequence { shadowOf(app.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { view = it } != null }
        // The viewer URI's path, resolved under the cache directory, must name a copy with the
        // uploaded bytes.
        assertArrayEquals(bytes, File(app.app.cacheDir, view!!.data!!.path!!).readBytes())
    }

    @Test fun muteFromInsideTheChat() {
        val id = bWrites("News")
        signedIn("garderel://chats/$id")
        app.waitForText("News")
        // The mute button is found by its content description, and the server mark is then checked
        // directly.
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.ChatMuteNotifications))).performClick()
        app.waitForText(app.text(AppString.ChatNotificationsMuted), substring = true)
        assertTrue(app.server.chats.mark(id, aUser).muted)
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.ChatUnmuteNotifications))).performClick()
        // Unmuting is polled, since the server mark changes only after the request completes.
        waitFor { !app.server.chats.mark(id, aUser).muted }
    }

    @Test fun supportChatOpensFromProfile() {
        signedIn()
        app.compose.onNode(hasClickAction() and hasContentDescription(app.text(AppString.ProfileTitle))).performClick()
        app.tap(app.text(AppString.ProfileSupport))
        // A new user's support thread opens with the empty-thread text.
        app.waitForText(app.text(AppString.ChatEmptyThread))
        app.waitForText(app.text(AppString.ChatSupportName))
        typeMessage("The badge printer fails")
        send()
        // The support thread is looked up on the server only after sending, and it must hold just
        // this one message.
        val support = app.server.chats.support(aUser)
        waitFor { messagesOf(support.id).map { it.body } == listOf("The badge printer fails") }
    }

    @Test fun theChatsTabCarriesTheUnreadBadgeUntilTheThreadIsRead() {
        signedIn()
        val id = bWrites("One")
        b.send(id, "Two")
        // B's two messages put a "2" on screen before the Chats tab is opened.
        app.waitForText("2")
        chatsTab()
        app.tap(bOrg, substring = true)
        app.waitForText("Two")
        app.back()
        app.waitForText(app.text(AppString.ChatsSegmentMessages))
        // After the thread is read and left, no node with the text "2" may remain.
        waitFor { app.compose.onAllNodes(hasText("2")).fetchSemanticsNodes().isEmpty() }
    }

    /** The rules under sending and the history: a failed send stays as failed until Retry sends it once; older pages load on scrolling up. */
    @Test fun aFailedSendIsRetriedAndOlderMessagesPageIn() {
        // Sixty messages, m1 to m60.
        val id = bWrites("m1")
        (2..60).forEach { b.send(id, "m$it") }
        signedIn("garderel://chats/$id")
        app.waitForText("m60")
        app.compose.onNode(hasScrollAction()).performScrollToIndex(49)
        // m60 shows first. After a scroll to index 49, the scroll to m1 is retried until that node
        // exists, which happens only once older pages have loaded.
        waitFor { runCatching { app.compose.onNode(hasScrollAction()).performScrollToNode(hasText("m1")) }.isSuccess }

        // Sending while the server is down must leave the message marked as failed.
        app.server.stop()
        typeMessage("Sent while down")
        send()
        app.waitForText(app.text(AppString.ChatSendFailed))
        app.server.restart()
        // Tapping the failed bubble retries the send after the restart.
        app.tap("Sent while down", substring = true)
        waitFor { messagesOf(id).last().body == "Sent while down" }
        waitFor { app.compose.onAllNodesWithText(app.text(AppString.ChatSendFailed)).fetchSemanticsNodes().isEmpty() }
        // Exactly one stored copy: the retry did not duplicate the message.
        assertEquals(1, messagesOf(id).count { it.body == "Sent while down" })
    }

    /** What attaching and retrying rest on: an upload reports its progress up to the whole file; a reference sent again gives the first message. */
    @Test fun uploadsReportProgressAndAResentReferenceIsOneMessage() {
        val id = bWrites("Files?")
        signedIn()
        val repository = KoinPlatform.getKoin().get<MessagesRepository>()
        val progress = mutableListOf<Float>()
        // 300 000 bytes, expected to yield more than one progress report.
        val bytes = ByteArray(300_000) { it.toByte() }
        val sent = runBlocking { repository.attachFile(id, bytes, "catalogue.pdf", "application/pdf", onProgress = { progress += it }) }
        assertEquals("catalogue.pdf", sent.attachments.single().title)
        // Progress must be reported more than once, never go down, and end at exactly 1.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (x, y) -> x <= y } && progress.last() == 1f)
        val first = runBlocking { repository.send(id, "Once", clientRef = "ref-1") }
        val again = runBlocking { repository.send(id, "Once", clientRef = "ref-1") }
        // Sending the same clientRef twice returns the first message's id and stores a single
        // message.
        assertEquals(first.id, again.id)
        assertEquals(1, messagesOf(id).count { it.body == "Once" })
    }

    /** B's side through the REST API of the stub server. */
    private inner class Peer(val email: String) {
        /**
         * Logs in as soon as Peer is built. An HTTP error status makes inputStream throw, which
         * fails the test at this call.
         */
        private val token = call("POST", "auth/login", """{"email":"$email","password":"$PASSWORD"}""", auth = false)["accessToken"]!!.jsonPrimitive.content

        fun thread(orgId: String) = call("POST", "chats/threads", """{"counterpartOrgId":"$orgId"}""")["id"]!!.jsonPrimitive.content

        /**
         * The body is placed into the JSON unescaped, so test bodies must not contain quotes or
         * backslashes.
         */
        fun send(threadId: String, body: String) = call("POST", "chats/threads/$threadId/messages", """{"body":"$body"}""")

        private fun call(method: String, path: String, body: String, auth: Boolean = true): JsonObject {
            // Every call goes to the stub server's /api/v1 base.
            val http = URL("${app.server.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
            http.requestMethod = method
            http.setRequestProperty("Content-Type", "application/json")
            if (auth) http.setRequestProperty("Authorization", "Bearer $token")
            // Every call, login included, writes a JSON body.
            http.doOutput = true
            http.outputStream.use { it.write(body.toByteArray()) }
            return Json.parseToJsonElement(http.inputStream.bufferedReader().readText()).jsonObject
        }
    }
}
