package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Bluesky account settings: handle and app password. The service URL
 * defaults to bsky.social.
 */
@Serializable
data class BlueskyConfig(
    val handle: String = "",
    val appPassword: String = "",
    val service: String = "https://bsky.social",
    val did: String = "",
    val cursor: String? = null,
    val enabled: Boolean = true,
) {
    /**
     * Whitespace-only values count as missing; service and did are not checked.
     */
    val isComplete: Boolean get() = handle.isNotBlank() && appPassword.isNotBlank()
    /**
     * Disabling keeps credentials intact, so isComplete can stay true while isOn is false.
     */
    val isOn: Boolean get() = enabled && isComplete
}
