package com.garderel.shared.resources

/**
 * An application language. `code` is the BCP-47 tag; `displayName` is the
 * language as written in itself.
 */
enum class Lang(val code: String, val displayName: String) {
    Ru("ru", "Русский"),
    En("en", "English");

    companion object {
        val Default: Lang = Ru

        /**
         * Matches a raw tag (`ru`, `ru-RU`, `en-US`, `kk`, ...) to a supported
         * [Lang]. Region is ignored; an unsupported language resolves to null.
         */
        fun fromCode(code: String?): Lang? {
            // "ru-RU" gives "ru" and "EN" gives "en"; a null tag returns null before any lookup.
            val language = code?.substringBefore('-')?.lowercase() ?: return null
            return entries.firstOrNull { it.code == language }
        }
    }
}
