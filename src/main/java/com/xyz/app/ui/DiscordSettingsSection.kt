/*
 * Renders the Discord settings form as two fields bound to MutableState strings owned by the
 * caller, followed by a setup note. Edits go straight back into that state, with no checks here.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class DiscordSettingsSection(
    private val token: MutableState<String>,
    private val channelId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Token del bot (Developer Portal → Bot)", token.value, password = true) { token.value = it }
        // KeyboardType.Number only picks the input keyboard, and the value is still stored as a
        // String.
        Field("ID del canal (modo desarrollador → Copiar ID)", channelId.value, keyboard = KeyboardType.Number) { channelId.value = it }
        Note("Invita los dos bots a un canal privado de un servidor vuestro con permisos de ver canal, enviar mensajes, leer historial y gestionar mensajes. Los fragmentos se borran al leerlos.")
    }
}
