package com.xyz.app.ui

import androidx.compose.runtime.Composable
import com.xyz.app.data.AppState

internal class ScreensSettingsScreenLambda19(
    private val st: AppState,
    private val tgTokenDelegate: androidx.compose.runtime.MutableState<String>,
    private val tgChatDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Token del bot (@BotFather → /newbot)", tgTokenDelegate.value, password = true) { tgTokenDelegate.value = it }
        // An empty channel ID is a valid entry; the label tells the user it will be detected.
        Field("ID del canal (vacío = se detecta solo)", tgChatDelegate.value) { tgChatDelegate.value = it }
        // The address comes from AppState, not the typed token, so it shows only once one is
        // already known.
        if (st.telegramBot.address.isNotBlank()) {
            Note("Tu dirección: ${st.telegramBot.address}")
        }
        Note("Cread un canal privado y haced administradores a los dos bots, con permiso para publicar y borrar mensajes. Los fragmentos se borran al leerlos.")
    }
}
