package com.xyz.app.data

import uniffi.xyz_ffi.ReceivedMessage

/** El sobre de un mensaje completo; un texto sin prefijo es un mensaje de texto simple. */
internal fun Repository.envelopeOf(payload: String): Envelope? =
    if (!payload.startsWith(ENVELOPE_PREFIX)) Envelope(t = payload)
    else runCatching { json.decodeFromString(Envelope.serializer(), payload.removePrefix(ENVELOPE_PREFIX)) }.getOrNull()

/**
 * Procesa un mensaje completo de [cid]: canales y capacidades, grupo, confirmaciones, borrados,
 * temporizador y, si trae texto o foto, lo guarda, avisa y confirma la entrega.
 */
internal suspend fun Repository.handlePayload(
    cid: String, payload: String, coreMsgId: String, received: ReceivedMessage?,
    at: Long = System.currentTimeMillis(),
) {
    val c = _state.value.contacts.firstOrNull { it.id == cid } ?: return
    val env = envelopeOf(payload) ?: return
    if (env.chans != null || env.addrs != null || env.cap > 0) peerInfo(c, env)
    val g = env.g?.let { groupFrom(c, env) ?: return }
    val chat = g?.key ?: cid
    // Un sobre con solo el id confirma la entrega de ese mensaje.
    val ackId = env.ack ?: env.id?.takeIf { env.copy(v = 1, id = null) == Envelope() }
    if (ackId != null) {
        markAcked(ackId, cid); return
    }
    env.del?.let { ids -> dropMessages { it.id in ids && it.senderId == cid } }
    if (env.clear && g == null) dropMessages { it.contactId == chat }
    env.timer?.let { applyTimer(chat, it, c.name) }
    if (env.t == null && env.img == null) return
    val id = env.id ?: coreMsgId
    // Un mensaje repetido no se añade otra vez, pero se vuelve a confirmar.
    if (_state.value.messages.none { it.id == id }) {
        addMessage(
            ChatMessage(
                id, chat, false, env.t.orEmpty(), at,
                ttlSec = env.ttl,
                expiresAt = if (env.ttl > 0) at + env.ttl * 1000L else null,
                senderId = cid,
                image = env.img,
            )
        )
        notifyIncoming(chat, c, env)
        if (env.img != null) work { fetchPendingImages() }
    }
    when {
        g != null -> acknowledgeGroup(cid, id)
        received != null -> acknowledgeIncoming(cid, env, received)
        else -> acknowledgePayload(cid, id)
    }
}

/** Marca la entrega de mi mensaje [id] a [cid]; en grupo cuenta cada miembro. */
private fun Repository.markAcked(id: String, cid: String) = update { st ->
    st.copy(messages = st.messages.map { m ->
        if (m.id != id || !m.outgoing || cid in m.ackedBy) m
        else {
            val by = m.ackedBy + cid
            m.copy(
                ackedBy = by,
                status = if (m.recipients > 0 && by.size < m.recipients) "entregado a ${by.size} de ${m.recipients}" else "entregado",
            )
        }
    })
}

/**
 * Canales, direcciones y capacidades que anuncia el contacto. Al primer aviso suyo se le
 * contesta con los míos.
 */
private fun Repository.peerInfo(c: ContactRecord, env: Envelope) {
    env.addrs?.let { core.updateContactChannels(c.id, it) }
    val capable = c.ratchetCapable || env.cap >= 2
    if (capable && !c.ratchetCapable) core.setPeerCapable(c.id)
    val fresh = env.chans != null && env.chansAt > c.peerChannelsAt
    val first = fresh && c.peerChannelsAt == 0L
    update { st ->
        st.copy(
            contacts = st.contacts.map {
                if (it.id != c.id) it
                else it.copy(
                    channels = env.addrs ?: it.channels,
                    peerChannels = if (fresh) env.chans else it.peerChannels,
                    peerChannelsAt = if (fresh) env.chansAt else it.peerChannelsAt,
                    ratchetCapable = capable,
                )
            },
            chansPending = if (first) (st.chansPending + c.id).distinct() else st.chansPending,
        )
    }
    if (capable) saveRatchet(c.id)
    if (first) work { sendChannelNotices() }
}

/** El grupo del sobre, creado o puesto al día; null si el contacto solo avisa de que sale. */
private fun Repository.groupFrom(c: ContactRecord, env: Envelope): GroupRecord? {
    val gid = env.g ?: return null
    val old = _state.value.groups.firstOrNull { it.id == gid }
    val fp = fpKey(c.fingerprint)
    if (env.gleave) {
        if (old == null) return null
        update { st -> st.copy(groups = st.groups.map { if (it.id == gid) it.copy(memberFps = it.memberFps.filterNot { m -> fpKey(m) == fp }) else it }) }
        addNotice(old.key, "${c.name} salió del grupo")
        return null
    }
    // Si el mensaje llega antes que los datos del grupo, se crea con lo que se sabe.
    val g = (old ?: GroupRecord(gid, "Grupo", listOf(fp), fp)).let {
        it.copy(name = env.gname ?: it.name, memberFps = env.gmembers ?: it.memberFps, adminFp = env.gadmin ?: it.adminFp)
    }
    if (g != old) {
        update { st -> st.copy(groups = st.groups.filterNot { it.id == gid } + g) }
        if (old == null) addNotice(g.key, "${c.name} te añadió al grupo ${g.name}")
    }
    return g
}
