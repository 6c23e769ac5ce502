package com.garderel.shared.contacts

internal suspend fun ContactViewModel.stopMeetingSpeechModels() {
    // This only refreshes speech models and leaves meeting state unchanged.
    speechModels.refresh()
}
