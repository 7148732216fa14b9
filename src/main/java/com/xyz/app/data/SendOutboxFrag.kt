package com.xyz.app.data

import com.xyz.app.platform.Log
import kotlinx.coroutines.delay

/**
 * Sends one outbox fragment; on failure it stays queued with attempts incremented and a later
 * nextTry.
 */
internal suspend fun Repository.sendOutboxFrag(f: OutFrag) {
    // Retardo solo en el primer intento; los reintentos van sin espera.
    if (f.attempts == 0 && f.delayMs > 0) delay(f.delayMs.toLong())
    val r = runCatching {
        channels.sendTracked(f.channel, f.address, f.text)
    }
    r.exceptionOrNull()?.let { Log.w("XYZ", "Fallo enviando por ${f.channel}: ${it.message}") }
    // Cleared from inFlight whether or not the send succeeded.
    inFlight.remove(f.id)
    if (r.isSuccess) fragmentSent(f, r.getOrNull())
    else {
        // Fallo: se reprograma el fragmento con backoff.
        update {
        it.copy(
            outbox =
                it.outbox.map { x ->
                    if (x.id != f.id) x
                    else
                        x.copy(
                            attempts = x.attempts + 1,
                            nextTry =
                                System.currentTimeMillis() + backoff(x.attempts + 1),
                        )
                }
        )
    }
    }
}
