package com.garderel.shared.analytics

/**
 * Event names for business events
 * (e.g. `Analytics.action(AnalyticsEvent.LOGIN_SUCCESS)`).
 */
object AnalyticsEvent {
    /** Search submitted. */
    const val SEARCH_PERFORMED = "search_performed"

    /** User switched a bottom-nav tab. */
    const val TAB_SWITCHED = "tab_switched"

    /** Signed out of the app. */
    const val LOGOUT = "logout"

    /** Theme selection changed. */
    const val THEME_CHANGED = "theme_changed"

    /** App language changed. */
    const val LANGUAGE_CHANGED = "language_changed"

    /** Notification permission granted/denied. */
    const val NOTIFICATIONS_PERMISSION = "notifications_permission"

    /** Push token successfully registered. */
    const val PUSH_TOKEN_REGISTERED = "push_token_registered"

    /** A push notification was opened. */
    const val PUSH_OPENED = "push_opened"

    /** Login succeeded. */
    const val LOGIN_SUCCESS = "login_success"

    /** Registration succeeded. */
    const val REGISTER_SUCCESS = "register_success"

    /** Password-reset request submitted. */
    const val PASSWORD_RESET_REQUESTED = "password_reset_requested"

    /** A chat thread was opened. */
    const val THREAD_OPENED = "thread_opened"

    /** A message was sent. */
    const val MESSAGE_SENT = "message_sent"

    /** A team member's role changed. */
    const val MEMBER_ROLE_CHANGED = "member_role_changed"

    /** A team member was removed. */
    const val MEMBER_REMOVED = "member_removed"

    /** A team member was invited. */
    const val MEMBER_INVITED = "member_invited"

    /** The organization was saved. */
    const val ORGANIZATION_SAVED = "organization_saved"

    /** A stand's managers were saved. */
    const val MANAGERS_SAVED = "managers_saved"

    /** The user's profile was saved. */
    const val PROFILE_SAVED = "profile_saved"

    /** The current user's password was changed. */
    const val PASSWORD_CHANGED = "password_changed"

    /** A new avatar was uploaded. */
    const val AVATAR_UPLOADED = "avatar_uploaded"

    /** The organization's logo was uploaded. */
    const val LOGO_UPLOADED = "logo_uploaded"

    /** A stand access request was submitted. */
    const val ACCESS_REQUESTED = "access_requested"

    /** Email confirmation completed. */
    const val EMAIL_CONFIRMED = "email_confirmed"

    /** A confirmation email was re-sent. */
    const val CONFIRMATION_RESENT = "confirmation_resent"

    /** Exhibition list filters applied. */
    const val FILTERS_APPLIED = "filters_applied"
}
