/*
 * Gives screen views one shared set of lowercase snake_case names for the screen_name parameter.
 */
package com.garderel.shared.analytics

/**
 * Screen identifiers passed to `Analytics.screen`.
 */
object AnalyticsScreen {
    /**
     * Each value is sent exactly as written, so changing one changes what is recorded for that
     * screen from then on.
     */
    const val HOME = "home"
    const val CHATS = "chats"
    const val CHAT = "chat"
    const val SEARCH = "search"
    const val PROFILE = "profile"
    const val SETTINGS = "settings"
    const val ORGANIZATION = "organization"
    const val EXHIBITIONS = "exhibitions"
    const val EXHIBITION_DETAIL = "exhibition_detail"
    const val STAND = "stand"
    const val MY_EXHIBITIONS = "my_exhibitions"
    const val TEAM = "team"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    const val VERIFY_EMAIL = "verify_email"
    const val PERSONAL_INFO = "personal_info"
    const val SECURITY = "security"
    const val ADD_MEMBER = "add_member"
    const val CHANGE_PASSWORD = "change_password"
    const val CONTACTS = "contacts"
    const val CONNECTION_ERROR = "connection_error"
}
