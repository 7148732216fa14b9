package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Nostr channel settings.
 *
 * @param secret The secret key
 * @param relays List of relay addresses
 */
@Serializable
data class NostrConfig(
    val enabled: Boolean = false,
    val secret: String = "",
    val relays: List<String> = DEFAULT_NOSTR_RELAYS,
    val since: Long = 0L
) {
    /**
     * Disabled counts as incomplete even when filled in; a whitespace-only secret counts as
     * missing.
     */
    fun isComplete(): Boolean = enabled && secret.isNotBlank() && relays.isNotEmpty()
}
