package com.xyz.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.xyz.app.DesktopNotifications
import com.xyz.app.data.AppState
import com.xyz.app.data.ChatMessage
import com.xyz.app.data.Media
import com.xyz.app.data.formatTtl
import com.xyz.app.platform.Xyz
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Un chat (contacto o grupo "grp:…"): mensajes, caja de envío, foto y menú. */
@Composable
fun ChatScreen(peerKey: String, onBack: () -> Unit) {
    val repo = Xyz.repo
    val stState = repo.state.collectAsState()
    val st = stState.value
    DisposableEffect(peerKey) {
        repo.setOpenChat(peerKey)
        onDispose { repo.setOpenChat(null) }
    }
    val group = st.groups.firstOrNull { it.key == peerKey }
    val contact = st.contacts.firstOrNull { it.id == peerKey }
    val timerSec = group?.timerSec ?: contact?.timerSec ?: 0
    val messages = repo.messagesFor(st, peerKey)

    val menuOpen = remember { mutableStateOf(false) }
    val showMute = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val showContact = remember { mutableStateOf(false) }
    val askClear = remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<ChatMessage?>(null) }
    var text by remember { mutableStateOf("") }

    fun send() {
        if (text.isBlank()) return
        repo.sendText(peerKey, text.trim())
        text = ""
    }
    val pickPhoto = rememberPhotoPicker { photo ->
        repo.sendPhoto(peerKey, photo, text.trim())
        text = ""
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(repo.chatTitle(peerKey) + if (timerSec > 0) "  [temp ${formatTtl(timerSec)}]" else "", onBack) {
            Box {
                TextButton(onClick = { menuOpen.value = true }) { Text("⋮", color = Neon.green) }
                val menu = ChatScreenMenuContent(
                    repo, peerKey, group != null, timerSec, group,
                    menuOpen, stState, showMute, showMembers, showContact, askClear,
                )
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    with(menu) { invoke() }
                }
            }
        }
        InAppBanner { DesktopNotifications.clicked(it) }
        val listState = rememberLazyListState()
        LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            items(messages, key = { it.id }) { m ->
                MessageRow(m, st, group != null, Modifier.onSecondaryClick { toDelete = m })
            }
        }
        if (group?.left == true) {
            Box(Modifier.padding(12.dp)) { Note("Has salido de este grupo.") }
        } else {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = pickPhoto) { Text("[foto]", color = Neon.green) }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).onPreviewKeyEvent {
                        // Intro envía; Mayús+Intro deja el salto de línea.
                        if (ENTER_SENDS && it.key == Key.Enter && !it.isShiftPressed) {
                            if (it.type == KeyEventType.KeyDown) send()
                            true
                        } else false
                    },
                    placeholder = { Text("Mensaje", color = Neon.muted) },
                    maxLines = 5,
                    shape = cut(6.dp),
                )
                TextButton(onClick = { send() }, enabled = text.isNotBlank()) { Text("Enviar", color = Neon.green) }
            }
        }
    }

    if (showMute.value) MuteDialog(peerKey) { showMute.value = false }
    if (showMembers.value && group != null) MembersDialog(group) { showMembers.value = false }
    if (showContact.value && contact != null) ContactDialog(contact) { showContact.value = false }
    if (askClear.value) {
        ConfirmDialog(
            "¿Vaciar el chat?", "Se borran todos los mensajes de este chat, aquí y en el otro lado.", "Vaciar",
            onConfirm = { repo.clearChat(peerKey) },
            onDismiss = { askClear.value = false },
        )
    }
    toDelete?.let { m ->
        ConfirmDialog(
            "¿Borrar el mensaje?",
            if (m.outgoing) "Se borra aquí y se pide al otro lado que lo borre." else "Se borra solo aquí.",
            "Borrar",
            onConfirm = { repo.deleteMessage(peerKey, m.id) },
            onDismiss = { toDelete = null },
        )
    }
}

private val TIME = SimpleDateFormat("HH:mm")

@Composable
private fun MessageRow(m: ChatMessage, st: AppState, inGroup: Boolean, modifier: Modifier) {
    if (m.system) {
        Text(m.text, color = Neon.muted, style = MaterialTheme.typography.bodySmall, modifier = modifier.fillMaxWidth().padding(6.dp))
        return
    }
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = if (m.outgoing) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.widthIn(max = 360.dp)
                .background(if (m.outgoing) Neon.surface else Neon.bg, cut(8.dp))
                .border(1.dp, if (m.outgoing) Neon.green else Neon.greenDim, cut(8.dp))
                .padding(10.dp),
        ) {
            if (inGroup && !m.outgoing) {
                val who = st.contacts.firstOrNull { it.id == m.senderId }?.name ?: m.senderId
                if (who != null) Text(who, color = Neon.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
            m.image?.let { ref ->
                val bmp by produceState<ImageBitmap?>(null, m.id, m.imageReady) {
                    // Lo mío ya está guardado antes de subirlo; lo recibido, al descargarse.
                    value = withContext(Dispatchers.IO) { Media.load(m.id, ref, 480) }
                }
                when {
                    bmp != null -> Image(bmp!!, contentDescription = "Foto", modifier = Modifier.widthIn(max = 340.dp))
                    m.imageError != null -> Text("Foto: ${m.imageError}", color = Neon.red)
                    else -> Text("Cargando foto…", color = Neon.muted)
                }
            }
            if (m.text.isNotBlank()) Text(m.text)
            val meta = buildString {
                append(TIME.format(Date(m.timestamp)))
                if (m.ttlSec > 0) append("  temp ").append(formatTtl(m.ttlSec))
                if (m.outgoing && m.status.isNotBlank()) append("  ").append(m.status)
            }
            Text(meta, color = Neon.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.End))
        }
    }
}
