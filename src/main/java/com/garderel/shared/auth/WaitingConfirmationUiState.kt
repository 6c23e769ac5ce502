/*
 * Screen state while awaiting confirmation; resending is enabled only when the countdown reaches
 * zero.
 */
package com.garderel.shared.auth

data class WaitingConfirmationUiState(
    val resendSecondsLeft: Int = 0,
    val labels: WaitingConfirmationLabels,
) {
    val resendEnabled: Boolean get() = resendSecondsLeft == 0
}
