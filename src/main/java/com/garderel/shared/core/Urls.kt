package com.garderel.shared.core

/**
 * Resolves media paths to absolute URLs. Absolute http(s) URLs pass through;
 * relative paths get joined to [base]. Null or blank paths yield null.
 */
fun absoluteUrl(
    base: String,
    path: String?,
): String? {
    if (path.isNullOrBlank()) return null
    return if (path.startsWith("http://") || path.startsWith("https://")) {
        path
    } else {
        "${base.trimEnd('/')}/${path.trimStart('/')}"
    }
}

/** [absoluteUrl] with this string as the base. */
@JvmName("absoluteUrlOf")
fun String.absoluteUrl(path: String?): String? = absoluteUrl(this, path)
