package com.garderel.shared.contacts

import com.garderel.shared.core.UiError

/**
 * Состояние экрана «QR-код» с двумя режимами: свой код (MY_CODE) и сканирование (SCAN).
 * Подписи экрана хранятся в [QrLabels].
 */
data class QrUiState(
    val mode: QrMode = QrMode.MY_CODE,
    // MY_CODE
    val qrContent: String? = null,
    val error: UiError? = null,
    // SCAN
    val scan: ScanState = ScanState.Idle,
    val cameraDenied: Boolean = false,
    val labels: QrLabels,
) {
    /** Идёт ли отправка отсканированного кода. */
    val isBusy: Boolean get() = scan is ScanState.Sending
}
