package com.garderel.shared.contacts

import java.util.concurrent.CancellationException

private suspend fun ContactViewModel.meetingAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        _viewState.value = _viewState.value.copy(operationError = errorFrom(error))
    } finally {
        // Cleared on every exit, including cancellation.
        _viewState.value = _viewState.value.copy(meetingBusy = false)
    }
}
