/*
 * Serializable Mastodon settings whose defaults let absent fields decode, with checks for
 * completeness and being switched on.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MastodonConfig(
    val instance: String = "",
    val token: String = "",
    val acct: String = "",
    val sinceId: String? = null,  // timeline high-water mark
    val enabled: Boolean = true,
) {
    fun isComplete() = instance.isNotBlank() && token.isNotBlank()
    /**
     * Off while instance or token is blank, even though enabled defaults to true.
     */
    fun isOn() = enabled && isComplete()
}
