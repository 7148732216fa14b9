package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes.
 */
@Serializable
data class TelegramBotConfig(
    val token: String = "",
    val chatId: String = "",
    val botId: String = "",
    val offset: Long = 0L,
    val enabled: Boolean = true,
) {
    // A usable token contains the ':' separator.
    val isComplete: Boolean get() = token.contains(':')
    /**
     * Enabled defaults to true, so only a token with ':' turns the bot on.
     */
    val isOn: Boolean get() = enabled && isComplete
    // "<chatId>/<botId>", or empty if either part is blank.
    val address: String get() = if (chatId.isBlank() || botId.isBlank()) "" else "$chatId/$botId"
}
