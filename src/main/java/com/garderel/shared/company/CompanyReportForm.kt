/*
 * Models the draft of a company report form and builds the labels its UI shows. The form is an
 * immutable data class, so each edit makes a copy that is stored in the card state. canSend allows
 * sending only while the form is open, not sending and not yet sent, and only when the trimmed
 * details are 5 to 4000 characters long. For example, "  abc  " trims to 3 characters and blocks
 * sending.
 */
package com.garderel.shared.company

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider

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

/**
 * Each string is read from r once, when this function runs. The five reasons map in a fixed order
 * to CompanyReportReasonOption values, and the options list keeps that order.
 */
fun reportLabels(r: ResourceProvider) = CompanyReportLabels(
    action = r.string(AppString.CompanyReport),
    actions = r.string(AppString.CompanyActions),
    title = r.string(AppString.CompanyReportTitle),
    hint = r.string(AppString.CompanyReportHint),
    reason = r.string(AppString.CompanyReportReason),
    details = r.string(AppString.CompanyReportDetails),
    detailsHint = r.string(AppString.CompanyReportDetailsHint),
    send = r.string(AppString.CompanyReportSend),
    sent = r.string(AppString.CompanyReportSent),
    sentBody = r.string(AppString.CompanyReportSentBody),
    alreadyOpen = r.string(AppString.CompanyReportAlreadyOpen),
    close = r.string(AppString.ActionClose),
    reasons = listOf(
        CompanyReportReason.Spam to AppString.ReportReasonSpam,
        CompanyReportReason.Fraud to AppString.ReportReasonFraud,
        CompanyReportReason.Inappropriate to AppString.ReportReasonInappropriate,
        CompanyReportReason.Inaccurate to AppString.ReportReasonInaccurate,
        CompanyReportReason.Other to AppString.ReportReasonOther,
    ).map { (value, res) -> CompanyReportReasonOption(value, r.string(res)) },
)
