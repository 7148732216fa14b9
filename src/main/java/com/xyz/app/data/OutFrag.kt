package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be absent from serialized input; decoding then fills in those
 * defaults.
 */
@Serializable
data class OutFrag(
    val id: String,
    val batch: String,
    val msgId: String,
    val contactId: String,
    val chat: String? = null,
    val statusId: String? = null,
    val control: Boolean = false,
    val channel: String,
    val address: String,
    val text: String,
    val k: Int,
    val n: Int,
    val createdAt: Long,
    val delayMs: Int = 0,
    val released: Boolean = false,
    val attempts: Int = 0,
    val nextTry: Long = 0,
)
