package com.xyz.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.xyz.app.data.ContactRecord
import com.xyz.app.data.GroupRecord
import com.xyz.app.data.channelsOffByPeer
import com.xyz.app.data.formatTtl
import com.xyz.app.platform.Xyz

/** Duraciones del temporizador de mensajes, en segundos (0 = apagado). */
val TIMER_OPTIONS: List<Pair<Int, String>> =
    listOf(0 to "Desactivado") + listOf(30, 300, 3600, 86_400, 604_800).map { it to formatTtl(it) }

@Composable
fun timerOptionContent(current: Int, sec: Int, label: String) {
    val on = current == sec
    Text((if (on) "● " else "○ ") + label, color = if (on) Neon.green else Neon.text)
}

@Composable
fun muteItemContent(muted: Boolean) {
    Text(if (muted) "Activar avisos" else "Silenciar")
}

@Composable
fun groupMembersLabel() {
    Text("Miembros del grupo")
}

@Composable
fun contactInfoLabel() {
    Text("Info del contacto")
}

@Composable
fun clearChatLabel() {
    Text("Vaciar chat", color = Neon.red)
}

private val MUTE_OPTIONS = listOf(3600L to "1 hora", 8 * 3600L to "8 horas", 7 * 86_400L to "1 semana", 0L to "Siempre")

@Composable
internal fun MuteDialog(chatKey: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Silenciar") },
        text = {
            Column {
                MUTE_OPTIONS.forEach { (sec, label) ->
                    Text(
                        label,
                        modifier = Modifier.fillMaxWidth().clickable { Xyz.repo.mute(chatKey, sec); onDismiss() }.padding(vertical = 10.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        shape = cut(12.dp),
    )
}

@Composable
internal fun MembersDialog(group: GroupRecord, onDismiss: () -> Unit) {
    val repo = Xyz.repo
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(group.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Tú")
                repo.groupMemberContacts(group).forEach { Text(it.name) }
                if (group.left) Note("Has salido de este grupo.")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        dismissButton = {
            if (!group.left) {
                TextButton(onClick = { repo.leaveGroup(group.id); onDismiss() }) { Text("Salir del grupo", color = Neon.red) }
            }
        },
        shape = cut(12.dp),
    )
}

@Composable
internal fun ContactDialog(c: ContactRecord, onDismiss: () -> Unit) {
    val repo = Xyz.repo
    val off = channelsOffByPeer(c)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(c.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Huella", color = Neon.green, fontWeight = FontWeight.Bold)
                SelectionContainer { Text(c.fingerprint) }
                Note("Compárala con la que ve tu contacto en su pantalla de emparejar.")
                Text(if (c.verified) "✓ Verificado" else "Sin verificar", color = if (c.verified) Neon.green else Neon.amber)
                Text("Canales", color = Neon.green, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                c.channels.forEach { (id, addr) ->
                    Text("$id${if (id in off) " (apagado)" else ""}: $addr", color = Neon.muted)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        dismissButton = {
            TextButton(onClick = { repo.setVerified(c.id, !c.verified) }) {
                Text(if (c.verified) "Quitar verificación" else "Marcar verificado")
            }
        },
        shape = cut(12.dp),
    )
}

@Composable
internal fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirm, color = Neon.red) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        shape = cut(12.dp),
    )
}
