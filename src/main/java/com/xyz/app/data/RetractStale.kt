package com.xyz.app.data

/**
 * Retira de los canales los fragmentos que ya no hacen falta: los de mensajes entregados o
 * borrados y, pasada 1 h, todos. Tras 5 fallos la referencia se olvida.
 */
internal suspend fun Repository.retractStale() {
    val st = _state.value
    val now = System.currentTimeMillis()
    val due = st.pendingRetract.filter { r ->
        now - r.createdAt > 3_600_000L ||
            (!r.control && !vaultLocked && st.messages.none { it.id == r.msgId && it.status != "entregado" })
    }
    if (due.isEmpty()) return
    val failed = due.filter { r -> runCatching { channels.retract(r.channel, r.ref) }.isFailure && r.attempts < 4 }
    update { s ->
        s.copy(pendingRetract = s.pendingRetract.mapNotNull { r ->
            when (r) {
                in failed -> r.copy(attempts = r.attempts + 1)
                in due -> null
                else -> r
            }
        })
    }
}
