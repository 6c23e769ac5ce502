package com.garderel.shared.company

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError

/**
 * Черновик жалобы на компанию: причина, поле деталей (5–4000 символов),
 * «Отправить». Живёт в [CompanyCardUiState].
 */
data class CompanyReportForm(
    val isOpen: Boolean = false,
    val reason: CompanyReportReason = CompanyReportReason.Spam,
    val details: Field = Field(),
    val isSending: Boolean = false,
    val sent: Boolean = false,
    /** Жалоба уже есть и открыта. */
    val alreadyOpen: Boolean = false,
    val error: UiError? = null,
) {
    /** Кнопка «Отправить». */
    val canSend: Boolean
        get() = isOpen && !isSending && !sent &&
            details.value.trim().length in 5..4000
}
