package com.xyz.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.xyz.app.platform.Xyz
import kotlinx.coroutines.launch

private val AUTO_LOCK = listOf(0 to "Al momento", 60 to "1 min", 300 to "5 min", 900 to "15 min", 3600 to "1 h")
private val WIPE_AFTER = listOf(0 to "Nunca", 5 to "5", 10 to "10", 20 to "20")
private val INACTIVITY = listOf(0 to "Nunca", 7 to "7 días", 30 to "30 días", 90 to "90 días")

/** PIN, PIN de pánico, auto-bloqueo, borrados y avisos. */
@Composable
fun SecurityScreen(onBack: () -> Unit) {
    val lock = Xyz.lock
    val cfg by lock.config.collectAsState()
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var panic by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var askDisable by remember { mutableStateOf(false) }

    fun savePin() = scope.launch {
        msg = when {
            pin != again -> "Los PIN no coinciden"
            cfg.enabled && !lock.verify(current) -> "El PIN actual no es correcto"
            else -> runCatching { lock.setPin(pin) }.fold(
                { current = ""; pin = ""; again = ""; "PIN guardado" },
                { it.message ?: "No se pudo guardar el PIN" },
            )
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("Seguridad", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Section("PIN")
            Note(if (cfg.enabled) "El PIN está activo: los mensajes se guardan cifrados con él." else "Sin PIN: cualquiera con acceso a este ordenador puede abrir XYZ.")
            if (cfg.enabled) Field("PIN actual", current, password = true, keyboard = KeyboardType.NumberPassword) { current = digits(it, 12) }
            Field("PIN nuevo (4 a 12 cifras)", pin, password = true, keyboard = KeyboardType.NumberPassword) { pin = digits(it, 12) }
            Field("Repite el PIN nuevo", again, password = true, keyboard = KeyboardType.NumberPassword) { again = digits(it, 12) }
            Button(onClick = { savePin() }, enabled = pin.isNotEmpty(), shape = cut(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                Text(if (cfg.enabled) "Cambiar PIN" else "Activar PIN")
            }
            msg?.let { Text(it, color = Neon.amber, modifier = Modifier.padding(top = 8.dp)) }

            if (cfg.enabled) {
                Section("PIN de pánico")
                Note(
                    (if (cfg.panicHash.isNotBlank()) "Activo. " else "") +
                        "Si lo escribes en la pantalla de bloqueo, se borra todo al momento."
                )
                Field("PIN de pánico", panic, password = true, keyboard = KeyboardType.NumberPassword) { panic = digits(it, 12) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    OutlinedButton(onClick = {
                        scope.launch {
                            msg = runCatching { lock.setPanicPin(panic) }.fold({ panic = ""; "PIN de pánico guardado" }, { it.message })
                        }
                    }, enabled = panic.isNotEmpty(), shape = cut(8.dp)) { Text("Guardar") }
                    if (cfg.panicHash.isNotBlank()) {
                        OutlinedButton(onClick = { scope.launch { lock.setPanicPin(null); msg = "PIN de pánico quitado" } }, shape = cut(8.dp)) {
                            Text("Quitar")
                        }
                    }
                }

                Section("Bloqueo automático")
                Note("Tras este tiempo con la ventana oculta o minimizada, XYZ pide el PIN.")
                Options(AUTO_LOCK, cfg.autoLockSeconds) { s -> lock.update { it.copy(autoLockSeconds = s) } }

                Section("Borrar tras fallos")
                Note("Tras tantos PIN incorrectos seguidos se borra todo.")
                Options(WIPE_AFTER, cfg.wipeAfter) { n -> lock.update { it.copy(wipeAfter = n) } }
            }

            Section("Borrar por inactividad")
            Note("Si no abres XYZ en este tiempo, se borra todo (con un aviso un día antes).")
            Options(INACTIVITY, cfg.inactivityDays) { d -> lock.update { it.copy(inactivityDays = d) } }

            Section("Avisos")
            SwitchRow("Ocultar quién escribe en los avisos", cfg.hideSender) { on -> lock.update { it.copy(hideSender = on) } }

            if (cfg.enabled) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 16.dp)) {
                    Button(onClick = { lock.lockNow() }, shape = cut(8.dp)) { Text("Bloquear ahora") }
                    OutlinedButton(onClick = { askDisable = true }, shape = cut(8.dp)) { Text("Quitar el PIN", color = Neon.red) }
                }
            }
        }
    }
    if (askDisable) {
        ConfirmDialog(
            "¿Quitar el PIN?", "XYZ dejará de pedir el PIN y los mensajes ya no se guardarán cifrados con él.", "Quitar",
            onConfirm = { lock.disable() },
            onDismiss = { askDisable = false },
        )
    }
}

/** Fila de opciones; la elegida va rellena. */
@Composable
private fun Options(options: List<Pair<Int, String>>, current: Int, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (v, label) ->
            if (v == current) Button(onClick = {}, shape = cut(6.dp)) { Text(label) }
            else OutlinedButton(onClick = { onPick(v) }, shape = cut(6.dp)) { Text(label) }
        }
    }
}
