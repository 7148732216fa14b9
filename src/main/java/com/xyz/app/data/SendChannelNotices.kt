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
    st.chansPending.forEach { sendEnvelope(it, env, null) }
    update { it.copy(chansPending = it.chansPending - st.chansPending.toSet()) }
}
