package com.xyz.app.data

import kotlinx.serialization.Serializable

/** Bot de Discord en un canal compartido; botId y lastId los rellena el adaptador. */
@Serializable
data class DiscordConfig(
    val token: String = "",
    val channelId: String = "",
    val botId: String = "",
    val lastId: String? = null,
    val enabled: Boolean = true,
) {
    fun isComplete() = token.isNotBlank() && channelId.isNotBlank()
    fun isOn() = enabled && isComplete()
    // "<canal>/<bot>", o vacía mientras falte alguno.
    val address: String get() = if (channelId.isBlank() || botId.isBlank()) "" else "$channelId/$botId"
}
