package com.xyz.app.data

/** Confirma a [cid] la entrega del mensaje [id]. */
internal suspend fun Repository.acknowledgePayload(cid: String, id: String) {
    // Identical to acknowledgeGroup: an id-only envelope sent to cid.
    sendEnvelope(cid, Envelope(id = id), null)
}
