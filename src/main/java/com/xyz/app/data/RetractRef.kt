package com.xyz.app.data

import kotlinx.serialization.Serializable

/** Referencia para retractar un mensaje enviado. */
@Serializable
data class RetractRef(
	val msgId: String,
	val contactId: String,
	val channel: String,
	val ref: String,
	val createdAt: Long,
	val control: Boolean = false,
	val attempts: Int = 0,
)
