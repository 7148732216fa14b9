/*
 * Holds serializable account and sync settings, with defaults for every field, and reports whether
 * they are complete and switched on.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MatrixConfig(
    val homeserver: String = "",
    val userId: String = "",
    val password: String = "",
    val accessToken: String? = null,
    val deviceId: String? = null,
    val since: String? = null,
    val rooms: Map<String, String> = emptyMap(),
    val enabled: Boolean = true,
) {
    /**
     * Either credential suffices: a blank password passes if an access token is present, and only
     * a null token counts as absent.
     */
    val isComplete: Boolean
        get() = homeserver.isNotBlank() && userId.isNotBlank() &&
                (password.isNotBlank() || accessToken != null)

    fun isOn(): Boolean = enabled && isComplete
}
