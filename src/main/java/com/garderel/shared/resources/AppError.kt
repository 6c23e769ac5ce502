/*
 * Maps the backend's fixed error-code strings to enum constants for localized display. Lookup goes
 * through fromCode, which scans the entries in declaration order and compares each code exactly,
 * so matching is case-sensitive and does no trimming.
 */
package com.garderel.shared.resources

/**
 * A backend error code that the UI shows as localized text.
 *
 * Each [code] is the fixed string sent by the backend. [fromCode] returns null
 * for a code that has no entry here.
 */
enum class AppError(val code: String) {
    /**
     * Each string must equal the backend code exactly, because fromCode compares with ==. Constant
     * names can change freely, but changing a string breaks its lookup.
     */
    ExchangeOwnCompany("EXCHANGE_OWN_COMPANY"),
    AuthCodeAccountMissing("AUTH_CODE_ACCOUNT_MISSING"),
    AuthCodeInvalid("AUTH_CODE_INVALID"),
    AuthCodeWait("AUTH_CODE_WAIT"),
    ExchangeExpired("EXCHANGE_EXPIRED"),
    ExchangeUsed("EXCHANGE_USED"),
    ExchangeNoAccess("EXCHANGE_NO_ACCESS"),
    AuthInvalidCredentials("AUTH_INVALID_CREDENTIALS"),
    AuthEmailNotVerified("AUTH_EMAIL_NOT_VERIFIED"),
    AuthEmailTaken("AUTH_EMAIL_TAKEN"),
    AuthAccountBlocked("AUTH_ACCOUNT_BLOCKED"),
    AuthTokenInvalid("AUTH_TOKEN_INVALID"),
    ValidationPasswordMismatch("VALIDATION_PASSWORD_MISMATCH"),
    ValidationWeakPassword("VALIDATION_WEAK_PASSWORD"),
    ValidationError("VALIDATION_ERROR"),
    OrgInnTaken("ORG_INN_TAKEN"),
    OrgForbidden("ORG_FORBIDDEN"),
    InviteInvalid("INVITE_INVALID"),
    InviteExpired("INVITE_EXPIRED"),
    UnknownError("UNKNOWN_ERROR"),
    AuthWrongPassword("AUTH_WRONG_PASSWORD"),
    NotFound("NOT_FOUND"),
    ManagerLimitReached("MANAGER_LIMIT_REACHED"),
    ExhibitionNotActive("EXHIBITION_NOT_ACTIVE"),
    QrInvalid("QR_INVALID"),
    QrExpired("QR_EXPIRED"),
    ContactAlreadyExists("CONTACT_ALREADY_EXISTS"),
    ContactAlreadyResolved("CONTACT_ALREADY_RESOLVED"),
    MeetingAccessRequired("MEETING_ACCESS_REQUIRED"),
    MeetingRecordingExpired("MEETING_RECORDING_EXPIRED"),
    ChatGroupAssignmentUnsupported("CHAT_GROUP_ASSIGNMENT_UNSUPPORTED"),
    CompanyReportRateLimit("COMPANY_REPORT_RATE_LIMIT");

    companion object {
        /**
         * A lowercase or padded input such as "exchange_expired" matches no entry and yields null.
         */
        fun fromCode(code: String): AppError? =
            entries.firstOrNull { it.code == code }
    }
}
