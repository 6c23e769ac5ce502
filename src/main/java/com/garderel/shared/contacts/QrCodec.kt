/*
 * Builds and reads the compact self-description token carried in the QR code. sign turns a
 * SelfDescription into bytes with encode, appends a truncated HMAC over those bytes, and joins
 * both in base64url after the prefix. parse reverses only the body through decode and ignores the
 * signature part. encode and decode must visit fields in the same order, because the bytes carry
 * no field tags. ByteReader moves a single offset forward, and decode turns any read past the end
 * into null.
 */
package com.garderel.shared.contacts

import kotlin.random.Random

/**
 * Wire format of the GARDEREL self QR code.
 *
 * ```
 * SX1.<base64url(payload)>.<base64url(hmac16)>
 *
 * payload := [1B ver][16B user uuid][16B org uuid][4B uint32 BE iat][4B nonce][1B N]
 *            [lp company][lp person][lp position] N×([16B exhibition uuid][lp exhibition name])
 * lp      := [1B length][UTF-8]
 * ```
 *
 * The signature is HMAC-SHA256 truncated to 16 bytes.
 */
object QrCodec {

    const val PREFIX = "SX1"
    const val VERSION = 1
    const val TTL_SECONDS = 60

    /** The QR only ever carries the first three exhibitions. */
    const val MAX_EXHIBITIONS = 3

    private const val MAX_COMPANY = 32
    private const val MAX_PERSON = 24
    private const val MAX_POSITION = 24
    private const val MAX_EXHIBITION_NAME = 28

    data class SelfDescription(
        val userId: String,
        val orgId: String,
        val issuedAt: Long,
        val company: String,
        val person: String,
        val position: String,
        val exhibitions: List<Exhibition>,
    ) {
        data class Exhibition(val id: String, val name: String)
    }

    /** The signed token: `SX1.payload.sig`. [nonce] defaults to four random bytes. */
    fun sign(payload: SelfDescription, secret: String, nonce: ByteArray = Random.nextBytes(4)): String {
        val body = encode(payload, nonce)
        // Only the first 16 bytes of the 32-byte digest are kept, so the signature segment always
        // encodes 16 bytes.
        val mac = Hmac.sha256(secret.encodeToByteArray(), body).copyOf(16)
        return "$PREFIX.${Base64Url.encode(body)}.${Base64Url.encode(mac)}"
    }

    /** Unverified parse of a token; the signature is not checked. */
    fun parse(token: String): SelfDescription? {
        val parts = token.trim().split('.')
        // A token with extra dots, for example one whose name text had been joined in, splits into
        // more than three parts and is rejected.
        if (parts.size != 3 || parts[0] != PREFIX) return null
        val body = Base64Url.decode(parts[1]) ?: return null
        return decode(body)
    }

    /** Cheap prefix check only. */
    fun looksLikeGarderel(raw: String): Boolean = raw.trim().startsWith("$PREFIX.")

    fun encode(payload: SelfDescription, nonce: ByteArray): ByteArray {
        val out = ByteWriter()
        out.byte(VERSION)
        out.bytes(uuidToBytes(payload.userId))
        out.bytes(uuidToBytes(payload.orgId))
        out.uint32(payload.issuedAt)
        // copyOf(4) pads a shorter nonce with zero bytes and drops anything past four, so the
        // fixed header is always 1+16+16+4+4+1 = 42 bytes.
        out.bytes(nonce.copyOf(4))
        val exhibitions = payload.exhibitions.take(MAX_EXHIBITIONS)
        // The count is written before the three strings but describes the exhibition entries that
        // follow them, and decode reads it in the same position.
        out.byte(exhibitions.size)
        out.str(payload.company, MAX_COMPANY)
        out.str(payload.person, MAX_PERSON)
        out.str(payload.position, MAX_POSITION)
        exhibitions.forEach {
            out.bytes(uuidToBytes(it.id))
            out.str(it.name, MAX_EXHIBITION_NAME)
        }
        return out.toByteArray()
    }

    fun decode(payload: ByteArray): SelfDescription? {
        return try {
            val input = ByteReader(payload)
            if (input.byte() != VERSION) return null
            val userId = bytesToUuid(input.take(16))
            val orgId = bytesToUuid(input.take(16))
            val issuedAt = input.uint32()
            input.take(4) // nonce, skipped
            val count = input.byte()
            // Anything above the cap that encode applies is refused, even if the bytes would
            // otherwise parse.
            if (count > MAX_EXHIBITIONS) return null
            val company = input.str()
            val person = input.str()
            val position = input.str()
            val exhibitions = (0 until count).map {
                SelfDescription.Exhibition(id = bytesToUuid(input.take(16)), name = input.str())
            }
            SelfDescription(userId, orgId, issuedAt, company, person, position, exhibitions)
        } catch (e: IllegalStateException) {
            // Truncated or malformed payload (ByteReader.take) — treat as not-ours.
            null
        }
    }

    private const val HEX = "0123456789abcdef"

    private fun uuidToBytes(uuid: String): ByteArray {
        val hex = uuid.replace("-", "")
        // check() throws here too, but encode does not catch it, so a malformed id makes sign
        // throw.
        check(hex.length == 32) { "bad uuid" }
        // Each output byte takes two hex digits, so "12" becomes 0x12.
        return ByteArray(16) { i ->
            ((digit(hex[i * 2]) shl 4) or digit(hex[i * 2 + 1])).toByte()
        }
    }

    private fun bytesToUuid(bytes: ByteArray): String {
        val hex = bytes.joinToString("") {
            val b = it.toInt() and 0xff
            "${HEX[b shr 4]}${HEX[b and 0x0f]}"
        }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    /**
     * Upper-case input is accepted: 'A' is lowercased to 'a' and maps to 10.
     */
    private fun digit(c: Char): Int = HEX.indexOf(c.lowercaseChar()).also { check(it >= 0) { "bad hex" } }

    private class ByteWriter {
        private val buffer = ArrayList<Byte>(320)
        fun byte(v: Int) = buffer.add(v.toByte())
        fun bytes(v: ByteArray) = buffer.addAll(v.toList())
        fun uint32(v: Long) {
            buffer.add(((v shr 24) and 0xff).toByte())
            buffer.add(((v shr 16) and 0xff).toByte())
            buffer.add(((v shr 8) and 0xff).toByte())
            // Only the low 32 bits are kept. For example, 0x01020304 is written as 01 02 03 04,
            // and larger values lose their high bits.
            buffer.add((v and 0xff).toByte())
        }

        /** UTF-8 with a one-byte length prefix; values are trimmed and clamped, never thrown over. */
        fun str(value: String, maxChars: Int) {
            // maxChars counts code points rather than UTF-8 bytes or chars. A surrogate pair
            // advances i by 2 but adds only 1 to taken.
            val clamped = value.trim().let { s ->
                if (s.length <= maxChars) return@let s
                buildString {
                    var taken = 0
                    var i = 0
                    while (i < s.length && taken < maxChars) {
                        if (s[i].isHighSurrogate() && i + 1 < s.length) {
                            // A surrogate pair is one rune — keep it whole or the string turns to mojibake.
                            append(s[i]); append(s[i + 1]); i += 2
                        } else {
                            append(s[i]); i++
                        }
                        taken++
                    }
                }
            }
            var bytes = clamped.encodeToByteArray()
            // The one-byte prefix can hold at most 255, so longer encodings are cut to fit. A
            // trimmed "Acme" is written as 04 followed by its four bytes.
            if (bytes.size > 255) bytes = bytes.copyOf(255)
            byte(bytes.size)
            bytes(bytes)
        }

        fun toByteArray(): ByteArray = buffer.toByteArray()
    }

    private class ByteReader(private val buffer: ByteArray) {
        private var offset = 0
        /**
         * The mask turns a signed byte such as -1 into 255, so lengths and counts are read as
         * 0..255.
         */
        fun byte(): Int = take(1)[0].toInt() and 0xff
        fun take(n: Int): ByteArray {
            check(offset + n <= buffer.size) { "payload truncated" }
            val out = buffer.copyOfRange(offset, offset + n)
            offset += n
            return out
        }

        fun uint32(): Long {
            val b = take(4)
            return ((b[0].toLong() and 0xff) shl 24) or ((b[1].toLong() and 0xff) shl 16) or
                ((b[2].toLong() and 0xff) shl 8) or (b[3].toLong() and 0xff)
        }

        /**
         * The length prefix is read first and then exactly that many bytes are consumed. A length
         * of 0 gives an empty string.
         */
        fun str(): String = take(byte()).decodeToString()
    }
}
