/*
 * Renders the Supabase project URL and public key fields, each writing to a caller-owned
 * MutableState, then a note and a button that puts the setup SQL on the clipboard. The button
 * ignores the typed values and always copies the same SupabaseAdapter.SETUP_SQL constant.
 */
package com.xyz.app.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.xyz.app.channels.SupabaseAdapter

internal class SupabaseSettingsSection(
    private val clipboard: ClipboardManager,
    private val sbUrlDelegate: MutableState<String>,
    private val sbKeyDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val sbUrl by sbUrlDelegate
        val sbKey by sbKeyDelegate
        // KeyboardType.Uri only changes the soft keyboard; the URL is stored exactly as typed,
        // with no checks.
        Field("URL del proyecto (https://….supabase.co)", sbUrl, keyboard = KeyboardType.Uri) { sbUrlDelegate.value = it }
        Field("Clave pública (anon o publishable)", sbKey) { sbKeyDelegate.value = it }
        Note("Pega una vez este SQL en Supabase → SQL Editor. Crea un buzón que solo se usa con funciones: con la clave pública nadie puede listar ni leer los trozos.")
        OutlinedButton(
            // Copies the setup SQL for the inbox table and its functions to the clipboard.
            onClick = {
                clipboard.setText(
                    AnnotatedString(SupabaseAdapter.SETUP_SQL),
                )
            },
            shape = cut(8.dp),
        ) {
            CopySqlLabel()
        }
    }
}
