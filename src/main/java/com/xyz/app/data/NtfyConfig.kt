package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * ntfy channel settings.
 *
 * @param server The Ntfy server URL (e.g. https://ntfy.sh)
 * @param topic The topic
 */
@Serializable
data class NtfyConfig(
    val enabled: Boolean = false,
    val server: String = "https://ntfy.sh",
    val topic: String = "",
    val since: String? = null
) {
    fun isComplete(): Boolean = enabled && server.isNotBlank() && topic.isNotBlank()

    // Server without scheme or trailing slash, followed by the topic.
    fun getAddress(): String {
        val host = server.trim().trimEnd('/')
            .removePrefix("https://")
            .removePrefix("http://")
        // Topic "alerts" gives "ntfy.sh/alerts".
        return "$host/$topic"
    }
}
