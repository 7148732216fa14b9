package com.xyz.app.data

import uniffi.xyz_ffi.ReceivedMessage

/**
 * Confirma la entrega al emisor. El sobre solo lleva el id del mensaje: el
 * del sobre recibido o, si falta, el del mensaje recibido.
 */
internal suspend fun Repository.acknowledgeIncoming(cid: String, env: Envelope, received: ReceivedMessage) {
    // Same id-only acknowledgement as acknowledgePayload; only how the id is chosen differs.
    sendEnvelope(cid, Envelope(id = env.id ?: received.msgId), null)
}
