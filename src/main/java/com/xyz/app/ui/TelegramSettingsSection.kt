/*
 * Renders the Telegram settings form: token and chat-ID fields bound to MutableState owned by the
 * caller, an address line read from AppState, and a setup note. Edits update only the two passed
 * states, and AppState is never written here.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.xyz.app.data.AppState

internal class TelegramSettingsSection(
    private val st: AppState,
    private val token: MutableState<String>,
    private val chatId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Token del bot (@BotFather → /newbot)", token.value, password = true) { token.value = it }
        Field("ID del canal (vacío = se detecta solo)", chatId.value) { chatId.value = it }
        // An empty or whitespace-only address skips this note entirely.
        if (st.telegramBot.address.isNotBlank()) {
            Note("Tu dirección: ${st.telegramBot.address}")
        }
        Note("Cread un canal privado y haced administradores a los dos bots, con permiso para publicar y borrar mensajes. Los fragmentos se borran al leerlos.")
    }
}
