package com.garderel.shared.contacts

import java.util.Base64

/** Base64url without padding (RFC 4648 §5). */
object Base64Url {
    fun encode(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** Null when [text] is not base64url. */
    fun decode(text: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(text)
    } catch (e: IllegalArgumentException) {
        null
    }
}
