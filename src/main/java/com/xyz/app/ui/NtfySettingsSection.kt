/*
 * Renders the ntfy server field, bound to the caller's holder, then notes on the secret topic and
 * how photos are stored.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType
import com.xyz.app.data.AppState

internal class NtfySettingsSection(
    private val ntfyServerDelegate: MutableState<String>,
    private val live: State<AppState>,
) {
    @Composable
    operator fun invoke() {
        val ntfyServer by ntfyServerDelegate
        Field("Servidor (ntfy.sh o el tuyo, p. ej. en tu NAS)", ntfyServer, keyboard = KeyboardType.Uri) { ntfyServerDelegate.value = it }
        // Reading live.value during composition subscribes to it, so the topic note appears as
        // soon as the live state holds a non-blank topic.
        if (live.value.ntfy.topic.isNotBlank()) Note("Tu tema secreto: ${live.value.ntfy.getAddress()}")
        Note("Las fotos se dejan aquí cifradas (la clave viaja aparte, troceada). En ntfy.sh se borran a las 3 horas y cada una puede ocupar hasta 15 MB; en un servidor propio decides tú cuánto duran.")
    }
}
