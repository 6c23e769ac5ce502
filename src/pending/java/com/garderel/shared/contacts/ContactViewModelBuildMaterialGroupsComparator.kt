package com.garderel.shared.contacts

private fun ContactViewModel.buildMaterialGroups(events: List<ContactEvent>): List<ContactEvent> {
    // Newest first, comparing dayKey and timeLabel joined as plain text.
    val sortedEvents = events.sortedByDescending { event -> "${event.dayKey}${event.timeLabel}" }
    return sortedEvents
}
