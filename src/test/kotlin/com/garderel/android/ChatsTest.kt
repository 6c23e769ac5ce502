package com.garderel.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.garderel.shared.resources.AppString
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Chats (issue 11) through MainActivity against the stub server. The signed-in user is A; B, of another
 * organisation, acts through the server's REST API as a second device would, so what B does reaches A
 * over the realtime socket.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule val app = AppHarness()

    private lateinit var a: String
    private lateinit var b: Peer

    /** A signed in on the Home tab; B's company ready to write to A's. */
    private fun signedIn(deeplink: String? = null) {
        a = app.account()
        b = Peer(app.account())
        app.launch(deeplink)
        app.signIn(a)
        app.waitForText(app.text(AppString.TabExhibitions))
    }

    private val aUser get() = app.server.store.userByEmail(a)!!
    private val bOrg get() = "Org ${b.email.substringBefore('@')}"

    /** B opens the thread with A's company and writes [body]; the thread's id. */
    private fun bWrites(body: String): String = b.thread(aUser.org.id).also { b.send(it, body) }

    private fun chatsTab() = app.tap(app.text(AppString.TabChats))

    @Test fun theListShowsThreadsAndFollowsNewMessagesLive() {
        signedIn()
        bWrites("Hello from B")
        chatsTab()
        app.waitForText(bOrg)
        app.waitForText("Hello from B")
        val id = bWrites("Second news")
        app.waitForText("Second news")
        assertEquals(2, app.server.chats.unread(app.server.chats.thread(id, aUser), aUser))
        app.waitForText("2")
    }

    @Test fun favouriteMuteAndMoveChangeTheSegments() {
        signedIn()
        val id = bWrites("Catalogue inside")
        chatsTab()
        app.waitForText(bOrg)
        fun menu(action: AppString) {
            app.compose.onNode(hasClickAction() and hasText(bOrg, substring = true)).performTouchInput { longClick() }
            app.waitForText(app.text(action))
            app.tap(app.text(action))
        }
        menu(AppString.ChatFavoriteAdd)
        menu(AppString.ChatMuteNotifications)
        app.compose.waitUntil(5_000) { app.compose.onAllNodes(hasContentDescription(app.text(AppString.ChatNotificationsMuted))).fetchSemanticsNodes().isNotEmpty() }
        menu(AppString.ChatMoveToBroadcast)
        val mark = app.server.chats.mark(id, aUser)
        app.compose.waitUntil(5_000) { mark.folder == "broadcast" }
        assertTrue(mark.favorite && mark.muted)
        app.tap(app.text(AppString.ChatsSegmentBroadcast))
        app.waitForText(bOrg)
        app.tap(app.text(AppString.ChatsSegmentMessages))
        app.waitForText(app.text(AppString.ChatsEmpty))
        app.tap(app.text(AppString.ChatsSegmentFavorites))
        app.waitForText(bOrg)
    }

    /** B's side through the REST API of the stub server. */
    private inner class Peer(val email: String) {
        private val token = call("POST", "auth/login", """{"email":"$email","password":"$PASSWORD"}""", auth = false)["accessToken"]!!.jsonPrimitive.content

        fun thread(orgId: String) = call("POST", "chats/threads", """{"counterpartOrgId":"$orgId"}""")["id"]!!.jsonPrimitive.content

        fun send(threadId: String, body: String) = call("POST", "chats/threads/$threadId/messages", """{"body":"$body"}""")

        private fun call(method: String, path: String, body: String, auth: Boolean = true): JsonObject {
            val http = URL("${app.server.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
            http.requestMethod = method
            http.setRequestProperty("Content-Type", "application/json")
            if (auth) http.setRequestProperty("Authorization", "Bearer $token")
            http.doOutput = true
            http.outputStream.use { it.write(body.toByteArray()) }
            return Json.parseToJsonElement(http.inputStream.bufferedReader().readText()).jsonObject
        }
    }
}
