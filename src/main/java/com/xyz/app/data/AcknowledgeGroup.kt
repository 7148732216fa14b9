package com.xyz.app.data

/** Confirma a [cid] la entrega del mensaje [id]. */
internal suspend fun Repository.acknowledgeGroup(cid: String, id: String) {
    // An envelope holding only the id is the acknowledgement.
    sendEnvelope(cid, Envelope(id = id), null)
}
