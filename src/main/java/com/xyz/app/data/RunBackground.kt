/*
 * Runs periodic maintenance until the scope is no longer active, waiting 60 s before each pass, so
 * the first pass comes a minute after start. Each pass calls its steps in a fixed order and sends
 * channel notices only when some are pending.
 */
package com.xyz.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import java.util.UUID

/**
 * Bucle de fondo: una pasada cada 60 s mientras [scope] siga activo.
 */
internal suspend fun Repository.runBackground(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(60_000)
        retractStale()
        checkMyAddresses()
        if (_state.value.chansPending.isNotEmpty()) sendChannelNotices()
        handleRatchetPings()
        fetchPendingImages()
        lockRef.checkInactivity()
        // Each entry returned by core.expire becomes a local system message with received versus
        // needed fragment counts.
        core.expire(nowSec().toULong(), 3600u).forEach { e ->
            addMessage(
                ChatMessage(
                    UUID.randomUUID().toString(),
                    e.contactId,
                    false,
                    "Mensaje incompleto descartado: llegaron ${e.received} de ${e.needed} fragmentos necesarios.",
                    System.currentTimeMillis(),
                    system = true,
                )
            )
        }
    }
}
