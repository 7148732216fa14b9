/*
 * Immutable chat message record, with optional expiry, group acknowledgement and image attachment
 * fields, which kotlinx.serialization can encode and decode.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Serialized input may omit any field that has a default, and then that field takes its default
 * value; use copy() to change any field.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val contactId: String,
    val outgoing: Boolean,
    val text: String,
    val timestamp: Long,
    val status: String = "",
    val system: Boolean = false,
    val ttlSec: Int = 0,
    val expiresAt: Long? = null,
    val senderId: String? = null,
    val recipients: Int = 0,
    val ackedBy: List<String> = emptyList(),
    val image: ImageRef? = null,
    val imageReady: Boolean = false,
    val imageError: String? = null,
)
