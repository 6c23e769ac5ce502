/*
 * Forwards badge and clear requests to one installed presenter, but only for the session id they
 * were issued under. beginSession bumps a counter and resets the presenter, so requests still
 * carrying an older id are dropped. Until install runs, every forwarded call is skipped.
 */
package com.garderel.shared.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlin.ranges.coerceAtLeast

object NativeNotifications {
    private data class Session(
        val id: Long = 0,
        val accountId: String? = null,
    )

    private val session = MutableStateFlow(Session())
    private var presenter: NativeNotificationPresenter? = null

    fun install(presenter: NativeNotificationPresenter) {
        this.presenter = presenter
        presenter.resetSession(session.value.id)
    }

    fun beginSession(accountId: String?): Long {
        val next =
            session.updateAndGet { current ->
                Session(id = current.id + 1, accountId = accountId)
            }
        presenter?.resetSession(next.id)
        return next.id
    }

    fun currentSession(): Long = session.value.id

    /**
     * True only for the latest id and only when that session has an account. The initial session
     * (id 0, null account) and beginSession(null) both reject setBadge and the per-item clears.
     */
    fun isCurrent(id: Long): Boolean {
        val current = session.value
        return current.id == id && current.accountId != null
    }

    fun setBadge(
        count: Int,
        sessionId: Long,
    ) {
        if (isCurrent(sessionId)) presenter?.setBadge(count.coerceAtLeast(0), sessionId)
    }

    fun clearChat(
        threadId: String,
        sessionId: Long = currentSession(),
    ) {
        if (isCurrent(sessionId)) presenter?.clearChat(threadId, sessionId)
    }

    fun clearNotification(
        id: String,
        sessionId: Long = currentSession(),
    ) {
        if (isCurrent(sessionId)) presenter?.clearNotification(id, sessionId)
    }

    fun clearAll(sessionId: Long = currentSession()) {
        // Compares the id alone, not the account, so clearAll still works after
        // beginSession(null). It also zeroes the badge after clearing.
        if (session.value.id == sessionId) {
            presenter?.clearAll(sessionId)
            presenter?.setBadge(0, sessionId)
        }
    }
}
