package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.xyz.app.data.AppState

internal class ScreensSettingsScreenLambda17(
    private val st: AppState,
    private val mInstDelegate: androidx.compose.runtime.MutableState<String>,
    private val mTokDelegate: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The Uri keyboard only hints the input type; nothing here validates the server name.
        Field("Servidor (mastodon.social…)", mInstDelegate.value, keyboard = KeyboardType.Uri) { mInstDelegate.value = it }
        Field("Token de acceso", mTokDelegate.value, password = true) { mTokDelegate.value = it }
        // Reads the account from AppState rather than from the fields being edited, so the address
        // may not match what is currently typed.
        if (st.mastodon.acct.isNotBlank()) {
            Note("Tu dirección: ${st.mastodon.acct}")
        }
        Note("Crea el token en Mastodon → Preferencias → Desarrollo → Nueva aplicación, con permisos read:accounts, read:notifications, write:notifications y write:statuses.")
    }
}
