package com.xyz.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.xyz.app.platform.Xyz

/** Mi código para emparejar (con mi huella) y el campo para pegar el de un contacto. */
@Composable
fun PairingScreen(onBack: () -> Unit) {
    val repo = Xyz.repo
    val clipboard = LocalClipboardManager.current
    val st by repo.state.collectAsState()
    val adapters by repo.channels.adapters.collectAsState()
    // El código lleva mis direcciones: cambia con el nombre y los canales.
    val code = remember(st.myName, adapters) { runCatching { repo.myPairingCode() }.getOrElse { "" } }
    val fingerprint = remember { runCatching { repo.myFingerprint() }.getOrElse { "" } }
    var pasted by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var added by remember { mutableStateOf<String?>(null) }
    val scan = rememberQrScanner { pasted = it }

    fun add() {
        runCatching { repo.addContact(pasted.trim()) }
            .onSuccess { added = "Contacto añadido: ${it.name}"; error = null; pasted = "" }
            .onFailure { error = it.message ?: "Código no válido"; added = null }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("Emparejar", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Section("Mi código")
            SelectionContainer {
                Text(
                    code,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().border(1.dp, Neon.greenDim, cut(6.dp)).padding(8.dp),
                )
            }
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(code)) }, shape = cut(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                Text("Copiar mi código")
            }
            Note("Mi huella: $fingerprint")
            Note("Envía tu código a tu contacto por donde quieras y pega aquí el suyo. Comprobad después que las huellas coinciden.")

            Section("Código de mi contacto")
            OutlinedTextField(
                value = pasted,
                onValueChange = { pasted = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pega aquí su código") },
                minLines = 3,
                shape = cut(6.dp),
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { add() }, enabled = pasted.isNotBlank(), shape = cut(8.dp)) { Text("Añadir contacto") }
                if (scan != null) OutlinedButton(onClick = scan, shape = cut(8.dp)) { Text("Escanear QR") }
            }
            error?.let { Text(it, color = Neon.red, modifier = Modifier.padding(top = 8.dp)) }
            added?.let { Text(it, color = Neon.green, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}
