package com.xyz.app.data

import kotlinx.serialization.Serializable

/** Cuenta de Session: la semilla (base64) y el último hash leído. */
@Serializable
data class SessionConfig(
    val enabled: Boolean = false,
    val seed: String = "",
    val lastHash: String? = null,
) {
    fun isComplete(): Boolean = enabled && seed.isNotBlank()
}
