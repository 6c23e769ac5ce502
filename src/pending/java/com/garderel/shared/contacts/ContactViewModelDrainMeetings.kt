package com.garderel.shared.contacts

/**
 * Exposes meetings.drain() to other files; suspends until the drain returns.
 */
internal suspend fun ContactViewModel.drainMeetings() {
    meetings.drain()
}
