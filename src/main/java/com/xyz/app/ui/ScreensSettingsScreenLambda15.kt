package com.xyz.app.ui

import androidx.compose.runtime.Composable

/**
 * Each edit is written straight back into the caller's state holders, so the caller always sees
 * the current typed values.
 */
internal class ScreensSettingsScreenLambda15(
    private val bHandleDelegate: androidx.compose.runtime.MutableState<String>,
    private val bPassDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Usuario (yo.bsky.social)", bHandleDelegate.value) { bHandleDelegate.value = it }
        Field("Contraseña de aplicación", bPassDelegate.value, password = true) { bPassDelegate.value = it }
        Note("Créala en Bluesky → Ajustes → Privacidad y seguridad → Contraseñas de aplicación, marcando \"Permitir acceso a tus mensajes directos\". En Ajustes → Chat, permite mensajes de \"Todos\".")
    }
}
