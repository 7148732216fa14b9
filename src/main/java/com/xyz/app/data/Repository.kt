package com.xyz.app.data

import java.util.Base64

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

private const val TAG = "XYZ"
private const val PAIR_PREFIX = "PAIR1."

private val MESSAGES: KSerializer<List<ChatMessage>> = ListSerializer(ChatMessage.serializer())
private val STRINGS: KSerializer<List<String>> = ListSerializer(String.serializer())

fun b64e(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
/**
 * Trims first because the basic decoder throws IllegalArgumentException on leading or trailing
 * whitespace or newlines.
 */
fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s.trim())

/** Duración legible (600 → "10 min"). */
fun formatTtl(sec: Int): String = when {
    sec < 60 -> "$sec s"
    // Whole units, rounded down: 119 → "1 min", 5400 → "1 h".
    sec < 3600 -> "${sec / 60} min"
    sec < 86_400 -> "${sec / 3600} h"
    sec < 604_800 -> "${sec / 86_400} ${if (sec / 86_400 == 1) "día" else "días"}"
    else -> "${sec / 604_800} ${if (sec / 604_800 == 1) "semana" else "semanas"}"
}
