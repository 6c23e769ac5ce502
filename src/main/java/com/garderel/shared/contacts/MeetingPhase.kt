/*
 * Stages a meeting card can be in; MeetingCard derives its flags from these.
 */
package com.garderel.shared.contacts

enum class MeetingPhase {
    RECORDED,
    NEEDS_MODEL,
    TRANSCRIBING,
    SENDING,
    SUMMARIZING,
    READY,
    FAILED
}
