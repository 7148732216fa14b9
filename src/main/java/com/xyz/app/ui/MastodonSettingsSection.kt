/*
 * Renders the Mastodon settings form: server and token fields bound to MutableState owned by the
 * caller, an account line read from AppState, and a setup note. Only the two passed states are
 * written, and AppState is only read.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.xyz.app.data.AppState

internal class MastodonSettingsSection(
    private val st: AppState,
    private val instance: MutableState<String>,
    private val token: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field("Servidor (mastodon.social…)", instance.value, keyboard = KeyboardType.Uri) { instance.value = it }
        Field("Token de acceso", token.value, password = true) { token.value = it }
        // isNotBlank hides the account line for both empty and whitespace-only values.
        if (st.mastodon.acct.isNotBlank()) {
            Note("Tu dirección: ${st.mastodon.acct}")
        }
        Note("Crea el token en Mastodon → Preferencias → Desarrollo → Nueva aplicación, con permisos read:accounts, read:notifications, write:notifications y write:statuses.")
    }
}
