/*
 * Decides whether a URL points at a protected file on the backend and derives image cache keys
 * from such URLs. A URL is protected when its path is under materials or contact-materials and its
 * protocol, host and port match the backend's; a parse failure gives false or the unchanged
 * source.
 */
package com.garderel.data.files

import io.ktor.http.URLBuilder
import io.ktor.http.Url

object FileResourceIdentity {
    fun isProtected(source: String, backendUrl: String): Boolean = runCatching {
        val parsed = Url(source)
        val backend = Url(backendUrl)
        (parsed.encodedPath.startsWith("/files/materials/") || parsed.encodedPath.startsWith("/files/contact-materials/")) &&
            parsed.protocol == backend.protocol &&
            parsed.host == backend.host &&
            parsed.port == backend.port
    }.getOrDefault(false)

    /**
     * Repeats the isProtected checks inline, and any URL that fails them is its own key.
     */
    fun imageKey(source: String, backendUrl: String): String = runCatching {
        val parsed = Url(source)
        val backend = Url(backendUrl)
        if ((parsed.encodedPath.startsWith("/files/materials/") ||
                parsed.encodedPath.startsWith("/files/contact-materials/")) &&
            parsed.protocol == backend.protocol &&
            parsed.host == backend.host &&
            parsed.port == backend.port
        ) {
            val version = parsed.parameters["v"]
            val alias = parsed.parameters["a"]
            when {
                // The URL is rewritten only when v is 64 lowercase hex characters and a is
                // non-blank; otherwise the raw source stays the key.
                version == null || !version.matches(Regex("[0-9a-f]{64}")) || alias.isNullOrBlank() -> source
                else -> URLBuilder(parsed).apply {
                    // Ключ кеша: тот же URL без параметров `e` и `s` и без фрагмента.
                    parameters.remove("e")
                    parameters.remove("s")
                    fragment = ""
                }.buildString()
            }
        } else {
            source
        }
    }.getOrDefault(source)
}
