/*
 * Covers the notification feed and push delivery through MainActivity against the stub server. The
 * tests create notifications on the server, one through its HTTP API as another user's action, one
 * directly, and 35 directly in bulk. They then drive the feed on screen. Push is checked by
 * building GarderelMessagingService with Robolectric and calling it as Firebase would. Results are
 * read from the live server notification objects (readAt) and from the shadow notification tray.
 */
package com.garderel.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.garderel.android.push.GarderelMessagingService
import com.garderel.shared.resources.AppString
import com.garderel.stubs.server.Participation
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import com.google.firebase.messaging.RemoteMessage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notifications feed and push, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val app = AppHarness()

    /**
     * Polls with the harness's default timeout.
     */
    private fun waitFor(condition: () -> Boolean) = app.waitFor(condition = condition)

    private fun signedIn(email: String) {
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
    }

    @Test fun anotherAccountsActionShowsInTheFeedIsMarkedReadAndItsTapOpensTheTarget() {
        val owner = app.server.store.userByEmail(app.account())!!
        // The member belongs to the owner's organisation and signs in on this device.
        val member = app.server.organizations.createMember(owner, AppHarness.newEmail(), PASSWORD)
        // A participation of the owner's organisation in the first exhibition, stored on the
        // server.
        val participation = Participation("p-${owner.org.id}", owner.org.id, app.server.exhibitions.exhibitions.first().id, "exhibitor", null)
        app.server.exhibitions.participations[participation.id] = participation
        signedIn(member.email)
        // The owner, on another device, makes the member a stand manager.
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${app.server.baseUrl}/api/v1/participations/${participation.id}/managers"))
                .header("Authorization", "Bearer ${app.server.store.issueTokens(owner).first}")
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("""{"userIds":["${owner.id}","${member.id}"]}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, response.statusCode())
        app.compose.onNode(hasContentDescription(app.text(AppString.NavNotifications))).performClick()
        // The server's own notification title, not an app resource, hence the literal text.
        app.waitForText("Вы назначены менеджером стенда")
        val notification = app.server.notifications.of(member.id).single()
        app.tap("Вы назначены менеджером стенда")
        app.waitForText(app.text(AppString.AccessGranted))
        // The server marks the same notification object read, so the assertion sees its live
        // state.
        assertNotNull(notification.readAt)
    }

    @Test fun aPushInTheBackgroundPostsATrayNotificationWhoseTapOpensTheDeepLinkAndReadingClearsIt() {
        val email = app.account()
        val user = app.server.store.userByEmail(email)!!
        signedIn(email)
        val service = Robolectric.buildService(GarderelMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-2")
        // The token reached the server for this user before any push is sent.
        waitFor { app.server.store.pushTokens.values.any { it.userId == user.id && it.token == "fcm-token-2" } }
        // The server notification whose id the push carries, so reading it can be matched to the
        // tray entry.
        val notification = app.server.notifications.notify(user.id, "system", "Stand approved", "AgroVolga 2026", "garderel://notifications")
        // Granted so the service may post to the tray.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The activity drops to CREATED, no longer started, as in the background.
        app.moveTo(Lifecycle.State.CREATED)
        // Firebase hands the message to the service.
        service.onMessageReceived(
            RemoteMessage.Builder("garderel@fcm").setData(
                mapOf("title" to "Stand approved", "body" to "AgroVolga 2026", "deeplink" to "garderel://notifications", "notificationId" to notification.id),
            ).build(),
        )
        val tray = shadowOf(app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Exactly one tray entry must have been posted.
        val posted = tray.allNotifications.single()
        assertEquals("Stand approved", shadowOf(posted).contentTitle)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("garderel://notifications", tap.getStringExtra(GarderelMessagingService.EXTRA_DEEPLINK))
        // Opening the tray entry's own intent, as a tap would.
        app.launch(tap)
        app.waitForText(app.text(AppString.NotificationsMarkAllRead))
        app.tap("Stand approved")
        // Reading it in the feed sets readAt on the server and removes the tray entry.
        waitFor { notification.readAt != null && tray.allNotifications.isEmpty() }
    }

    @Test fun theFeedPagesOnAndMarksAllRead() {
        val email = app.account()
        val user = app.server.store.userByEmail(email)!!
        // Titles Notice 1 to Notice 35.
        repeat(35) { app.server.notifications.notify(user.id, "system", "Notice ${it + 1}") }
        // Launched by deep link before sign-in; the feed opens once signed in.
        app.launch("garderel://notifications")
        app.signIn(email)
        app.waitForText("Notice 35")
        // A page holds 30: the oldest five come with "load more".
        val feed = app.compose.onNode(hasScrollToNodeAction())
        feed.performScrollToNode(hasText(app.text(AppString.NotificationsLoadMore)))
        app.tap(app.text(AppString.NotificationsLoadMore))
        // Scrolling throws until the node exists, so it is retried until the older page arrives.
        waitFor { runCatching { feed.performScrollToNode(hasText("Notice 1")) }.isSuccess }
        app.tap(app.text(AppString.NotificationsMarkAllRead))
        waitFor { app.server.notifications.of(user.id).all { it.readAt != null } }
    }
}
