/*
 * Returns the 32-byte SHA-256 digest, using a fresh MessageDigest per call.
 */
package com.garderel.shared.contacts

import java.security.MessageDigest

/** SHA-256 (FIPS 180-4). */
object Sha256 {
    fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
}
