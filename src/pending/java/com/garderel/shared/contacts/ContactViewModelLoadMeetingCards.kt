package com.garderel.shared.contacts

internal suspend fun ContactViewModel.loadMeetingCards() {
    // The drain comes first, so the cards are read after it.
    meetings.drain()
    _viewState.value = _viewState.value.copy(meetingCards = meetingCards())
}
