package com.xyz.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.xyz.app.platform.CrashGuard
import com.xyz.app.security.AppLock
import com.xyz.app.security.UnlockResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Muestra [content] solo con el lock abierto. Tras un cierre inesperado (modo seguro) enseña
 * antes el informe guardado; un informe de un fallo en segundo plano sale arriba, descartable.
 */
@Composable
fun BiometricGate(lock: AppLock, content: @Composable () -> Unit) {
    val locked by lock.locked.collectAsState()
    val report by CrashGuard.report.collectAsState()
    val safe by CrashGuard.safeModeFlow.collectAsState()
    when {
        locked -> LockScreen(lock)
        safe -> SafeModeScreen(report)
        else -> Column(Modifier.fillMaxSize()) {
            report?.let { CrashReport(it) }
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

@Composable
private fun LockScreen(lock: AppLock) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var wait by remember { mutableStateOf(lock.lockoutRemaining()) }
    // Cuenta atrás del bloqueo por intentos fallidos.
    LaunchedEffect(wait > 0) {
        while (wait > 0) { delay(1000); wait = lock.lockoutRemaining() }
    }
    fun submit() {
        if (busy || wait > 0 || pin.isEmpty()) return
        busy = true
        scope.launch {
            when (val r = lock.tryPin(pin)) {
                UnlockResult.Ok -> msg = null
                is UnlockResult.Wrong -> msg = "PIN incorrecto. Intentos antes del bloqueo: ${r.attemptsBeforeLockout}" +
                    (r.wipeIn?.let { ". Se borrará todo en $it fallos más" } ?: "")
                is UnlockResult.LockedOut -> { msg = "Demasiados fallos."; wait = r.seconds }
                UnlockResult.Wiped -> msg = "Datos borrados."
            }
            pin = ""
            busy = false
        }
    }
    val bio = rememberBiometricUi()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("XYZ // BLOQUEADO", color = Neon.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        Column(Modifier.widthIn(max = 360.dp).onPreviewKeyEvent {
            if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { submit(); true } else false
        }) {
            Field("PIN", pin, password = true, keyboard = KeyboardType.NumberPassword) { pin = digits(it, 12) }
            Spacer(Modifier.height(12.dp))
            Button(onClick = { submit() }, enabled = !busy && wait == 0L, shape = cut(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Comprobando…" else "Desbloquear")
            }
            if (bio != null && bio.available) {
                lock.bioDecryptCipher()?.let { cipher ->
                    OutlinedButton(
                        onClick = { bio.prompt("Desbloquear XYZ", cipher) { c -> scope.launch { unlockLockScreenBiometric(lock, c) } } },
                        shape = cut(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Usar biometría") }
                }
            }
            if (wait > 0) Text("Bloqueado: espera $wait s", color = Neon.amber, modifier = Modifier.padding(top = 12.dp))
            msg?.let { Text(it, color = Neon.red, modifier = Modifier.padding(top = 12.dp)) }
        }
    }
}

/** El informe del último fallo, con su botón para descartarlo. */
@Composable
private fun CrashReport(text: String) {
    Column(Modifier.fillMaxWidth().padding(8.dp).border(1.dp, Neon.amber, cut(8.dp)).padding(12.dp)) {
        Text("Informe del último fallo", color = Neon.amber, fontWeight = FontWeight.Bold)
        Text(
            text,
            color = Neon.muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState()),
        )
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = { CrashGuard.dismiss() }, shape = cut(8.dp)) { Text("Descartar") }
        }
    }
}

@Composable
private fun SafeModeScreen(report: String?) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Section("Modo seguro")
        Note("XYZ se cerró por un fallo la última vez. Puedes leer el informe antes de seguir.")
        report?.let { CrashReport(it) }
        Spacer(Modifier.height(12.dp))
        Button(onClick = { CrashGuard.leaveSafeMode() }, shape = cut(8.dp)) { Text("Salir del modo seguro") }
    }
}
