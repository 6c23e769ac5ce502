package com.garderel.shared.analytics

import com.garderel.shared.session.SessionController
import org.koin.mp.KoinPlatform

/**
 * Platform-facing push hooks, called where the push token and a notification-open arrive.
 * Forwards into the [SessionController] for the token, and into [Analytics] for engagement metrics.
 */
public object GarderelPush {
    /** A push token was obtained/refreshed. */
    public fun onTokenReceived(token: String): Unit = session.onPushTokenReceived(token)

    /** Push-open engagement: a missing `kind` is reported as "unknown". */
    public fun onPushOpened(kind: String?): Unit =
        analytics.action("push_opened", mapOf("kind" to (kind ?: "unknown")))

    /** The OS notification-permission result. */
    public fun onNotificationsPermission(granted: Boolean): Unit =
        analytics.action("notifications_permission", mapOf("granted" to granted))

    /**
     * These getters query Koin on each call, so platform code may invoke the hooks any time after
     * Koin starts, but not before.
     */
    private val session: SessionController get() = KoinPlatform.getKoin().get()
    private val analytics: Analytics get() = KoinPlatform.getKoin().get()
}
