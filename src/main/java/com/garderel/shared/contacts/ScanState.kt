package com.garderel.shared.contacts

import com.garderel.shared.core.UiError

/** Where a scan stands on the QR screen. */
sealed interface ScanState {
    data object Idle : ScanState
    data object Sending : ScanState
    /** Offline: the code could not be sent, so the stand is asked to scan ours. */
    data object AskStandToScan : ScanState
    data class Failed(val error: UiError) : ScanState
    data class ContactReady(val contactId: String, val queued: Boolean) : ScanState
    data class ChooseExhibition(
        val token: String,
        val scannedAt: String,
        val clientRef: String,
        val candidates: List<ContactExhibition>,
    ) : ScanState
    data class OwnCompany(val companyId: String?) : ScanState
    data class Blocked(val companyId: String?, val reason: ScanBlockReason) : ScanState
}
