/*
 * Shows one text box, at least three lines tall, bound to the caller's relay-list holder, followed
 * by a note saying the address is a new key created on this device.
 */
package com.xyz.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.xyz.app.platform.Xyz

internal class NostrRelaysSection(
    private val nostrRelaysDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val nostrRelays by nostrRelaysDelegate
        OutlinedTextField(
            value = nostrRelays,
            onValueChange = { nostrRelaysDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { NostrRelaysLabel() },
            minLines = 3,
        )
        Note("La dirección es una clave nueva que se crea en este ${Xyz.device}; no está ligada a tu identidad.")
    }
}
