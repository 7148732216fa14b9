package com.xyz.app.data

/** Difunde mi salida del grupo [g] a sus miembros. */
suspend fun Repository.broadcastLeave(g: GroupRecord) {
    // The leave notice carries only the group id and the leave flag.
    groupBroadcast(g, Envelope(g = g.id, gleave = true))
}
