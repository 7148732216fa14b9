/*
 * Serializable inbox record; no field has a default, so decoding needs all four.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InboxItem(
    val contactId: String,
    val coreMsgId: String,
    val payload: String,
    val receivedAt: Long,
)
