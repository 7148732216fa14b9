package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let records lacking them still decode; a null peerChannels means no fetch
 * result is stored.
 */
@Serializable
data class ContactRecord(
    val id: String,
    val name: String,
    val qr: String,
    val fingerprint: String,
    val verified: Boolean = false,
    val channels: Map<String, String> = emptyMap(),
    val timerSec: Int = 0,
    // Last channel IDs fetched for this contact. [peerChannelsAt] = time of that fetch;
    // 0 ⇒ never fetched.
    val peerChannels: List<String>? = null,
    val peerChannelsAt: Long = 0L,
    // TRUE once this contact has demonstrated ratchet capability. Defaulted false.
    val ratchetCapable: Boolean = false,
)
