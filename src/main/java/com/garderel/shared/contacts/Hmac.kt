/*
 * Computes a keyed SHA-256 tag over a message using the Sha256 helper.
 */
package com.garderel.shared.contacts

/** HMAC-SHA256 (RFC 2104). */
object Hmac {
    fun sha256(
        key: ByteArray,
        message: ByteArray,
    ): ByteArray {
        val blockSize = 64
        // Keys over 64 bytes are hashed first; copyOf then brings every key to exactly 64 bytes,
        // padding with zeros.
        val k = (if (key.size > blockSize) Sha256.digest(key) else key).copyOf(blockSize)
        val ipad = ByteArray(blockSize) { (k[it].toInt() xor 0x36).toByte() }
        val opad = ByteArray(blockSize) { (k[it].toInt() xor 0x5c).toByte() }
        return Sha256.digest(opad + Sha256.digest(ipad + message))
    }
}
