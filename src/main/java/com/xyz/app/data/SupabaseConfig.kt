package com.xyz.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** Proyecto Supabase con el buzón de XYZ; [inbox] es el nombre secreto de mi buzón (32 caracteres). */
@Serializable
data class SupabaseConfig(
    val url: String = "",
    val key: String = "",
    val inbox: String = UUID.randomUUID().toString().replace("-", ""),
    val enabled: Boolean = true,
) {
    fun isComplete() = url.isNotBlank() && key.isNotBlank() && inbox.length >= 32
    fun isOn() = enabled && isComplete()
    // "https://abc.supabase.co/" da "abc.supabase.co".
    val host: String get() = url.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
    val address: String get() = "$host/$inbox/${key.trim()}"
}
