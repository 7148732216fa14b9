package com.xyz.app.security

import java.util.Base64

/** Base64 and hex helpers. */
internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
/**
 * Trimmed because the basic decoder throws on surrounding whitespace.
 */
internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
/**
 * A negative byte prints unsigned, so -1 gives "ff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
