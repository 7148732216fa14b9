package com.xyz.app.channels

import com.xyz.app.data.SessionConfig
import com.xyz.app.data.b64d
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uniffi.xyz_ffi.sessionId
import uniffi.xyz_ffi.sessionPoll
import uniffi.xyz_ffi.sessionSend

/**
 * Canal "session": sondea periódicamente los mensajes vía UniFFI y entrega al puente solo
 * las líneas que realmente contienen un fragmento. Memoriza el último hash visto para pedir
 * solo lo nuevo la próxima vez.
 */
class SessionAdapter(
    initial: SessionConfig,
    private val persist: (SessionConfig) -> Unit,
) : ChannelAdapter {

    override val id = "session"

    @Volatile
    private var config = initial
    private val seed: ByteArray = b64d(initial.seed)
    /**
     * If sessionId fails, the address is an empty string rather than a constructor exception.
     */
    override val myAddress: String = runCatching { sessionId(seed) }.getOrDefault("")

    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = POLL_INTERVAL_MS
        _status.value = ChannelStatus.connecting
        while (currentCoroutineContext().isActive) {
            try {
                // El poll es bloqueante, así que corre en Dispatchers.IO.
                val poll = withContext(Dispatchers.IO) {
                    sessionPoll(seed, config.lastHash)
                }
                _status.value = ChannelStatus.connected
                // Any successful poll restarts the backoff from the base interval.
                backoff = POLL_INTERVAL_MS
                // Solo los mensajes que contienen un fragmento llegan al puente.
                for (m in poll.messages) {
                    if (FRAGMENT_REGEX.containsMatchIn(m.text)) {
                        onIncoming(m.from, m.text)
                    }
                }
                // The hash moves only after every message was handed over. If onIncoming throws,
                // lastHash stays and the same batch is polled again. Writing only on change skips
                // a persist per idle poll.
                if (poll.lastHash != config.lastHash) {
                    config = config.copy(lastHash = poll.lastHash)
                    persist(config)
                }
                delay(POLL_INTERVAL_MS)
            } catch (e: Exception) {
                // A cancelled delay or poll throws CancellationException, which this catch also
                // takes. Rethrowing it here keeps cancellation from being logged and retried as an
                // error.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "session: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // Espera exponencial con tope de 5 minutos.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) {
        withContext(Dispatchers.IO) { sessionSend(seed, to, text) }
    }

    private companion object {
        /** Intervalo entre polls. */
        const val POLL_INTERVAL_MS = 5_000L
    }
}
