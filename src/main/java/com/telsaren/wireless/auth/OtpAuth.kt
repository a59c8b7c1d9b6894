/*
 * Turns a hex key and a counter into a six-digit one-time code using HMAC-SHA1.
 */
package com.telsaren.wireless.auth

import java.math.BigInteger
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// HOTP, RFC 4226.
class OtpAuth {

    fun generateOtp(key: String, counter: BigInteger): String {
        val mac = Mac.getInstance("HmacSHA1")
        // Each pair of hex digits makes one byte, so "ff" becomes -1; a non-hex pair throws
        // NumberFormatException.
        mac.init(SecretKeySpec(key.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "HmacSHA1"))

        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter.toLong()).array())
        // The low four bits of the last byte give an offset from 0 to 15, so the four bytes read
        // always fit inside the 20-byte hash.
        val offset = hash.last().toInt() and 0xf
        val code = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff

        // With the top bit already cleared, 1234567890 keeps 567890, and 42 becomes "000042".
        return (code % 1_000_000).toString().padStart(6, '0')
    }
}
