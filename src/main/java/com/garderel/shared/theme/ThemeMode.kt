package com.garderel.shared.theme

/** The user's theme choice: follow the OS, or force light/dark. */
enum class ThemeMode(val code: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /**
         * Null or unrecognised codes return null; callers choose the fallback mode.
         */
        fun fromCode(code: String?): ThemeMode? = entries.firstOrNull { it.code == code }
    }
}
