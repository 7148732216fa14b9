/*
 * Renders the Bluesky settings form as two fields bound to MutableState strings owned by the
 * caller, followed by a setup note. Each edit writes straight back into that state, where the
 * caller picks it up.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BlueskySettingsSection(
    private val handle: MutableState<String>,
    private val appPassword: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Usuario (yo.bsky.social)", handle.value) { handle.value = it }
        Field("Contraseña de aplicación", appPassword.value, password = true) { appPassword.value = it }
        Note("Créala en Bluesky → Ajustes → Privacidad y seguridad → Contraseñas de aplicación, marcando \"Permitir acceso a tus mensajes directos\". En Ajustes → Chat, permite mensajes de \"Todos\".")
    }
}
