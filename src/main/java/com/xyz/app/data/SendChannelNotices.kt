package com.xyz.app.data

/** Anuncia mis canales activos, mis direcciones y mis capacidades a los contactos pendientes. */
internal suspend fun Repository.sendChannelNotices() {
    val st = _state.value
    if (st.chansPending.isEmpty()) return
    val env = Envelope(
        chans = enabledChannelIds(st).sorted(),
        chansAt = System.currentTimeMillis(),
        addrs = channels.myAddresses(),
        cap = MY_CAPS,
    )
    // Sin canal en común el aviso sigue pendiente para la próxima pasada.
    val sent = st.chansPending.filter { sendEnvelope(it, env, null) }
    update { it.copy(chansPending = it.chansPending - sent.toSet()) }
}
