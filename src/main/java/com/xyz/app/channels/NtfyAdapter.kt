/*
 * Connects a chat channel to an ntfy server. run holds a long-lived HTTP stream of a topic's JSON
 * events open and hands message bodies that contain a decryption fragment to onIncoming, while
 * status reports its state. After each message with an id, run stores that id in cfg as the resume
 * point and passes the config to persist, so later connections ask only for newer events. Failures
 * set an error status and retry after a doubling delay; send posts plain text to a topic.
 */
package com.xyz.app.channels

import com.xyz.app.data.NtfyConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NtfyAdapter(
    initial: NtfyConfig,
    private val persist: (NtfyConfig) -> Unit,
) : ChannelAdapter {

    override val id = "ntfy"
    override val myAddress: String = initial.getAddress()

    @Volatile private var cfg = initial

    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    // El lector de mensajes "vive" casi indefinidamente: nada de timeout de extremo a extremo.
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    private fun baseUrl(server: String): String {
        val s = server.trim().trimEnd('/')
        return if (s.startsWith("http://") || s.startsWith("https://")) s else "https://$s"
    }

    override suspend fun run(onIncoming: suspend (from: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        // ntfy no tiene identidad de emisor: los topics son públicos. Aceptamos cualquier mensaje que
        // lleve un fragmento de descifrado válido.
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            try {
                _status.value = ChannelStatus.connecting
                // With no stored id, since is "12h" and the first connect replays that window;
                // afterwards it carries the last seen message id.
                val url = "${baseUrl(cfg.server)}/${cfg.topic}/json"
                    .toHttpUrl().newBuilder().addQueryParameter("since", cfg.since ?: "12h").build()
                val call = http.newCall(Request.Builder().url(url).build())
                // Cancelling the coroutine aborts the blocking read instead of waiting out the 120
                // s read timeout; disposed in finally so handlers don't accumulate across
                // reconnects.
                val handle = currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
                try {
                    withContext(Dispatchers.IO) {
                        call.execute().use { res ->
                            if (!res.isSuccessful) error("ntfy HTTP ${res.code}")
                            _status.value = ChannelStatus.connected
                            backoff = 5_000L
                            val reader = res.body!!.source()
                            while (true) {
                                // Null means the server closed the stream; the outer loop then
                                // reconnects with no delay.
                                val line = reader.readUtf8Line() ?: break
                                if (line.isBlank()) continue
                                val obj = runCatching { json.parseToJsonElement(line) as JsonObject }
                                    .getOrNull() ?: continue
                                if ((obj["event"] as? JsonPrimitive)?.contentOrNull != "message") continue
                                val msg = (obj["message"] as? JsonPrimitive)?.contentOrNull ?: continue
                                val mid = (obj["id"] as? JsonPrimitive)?.contentOrNull
                                // The sender is always empty because ntfy gives no sender
                                // identity.
                                if (FRAGMENT_REGEX.containsMatchIn(msg)) onIncoming("", msg)
                                if (mid != null) {
                                    cfg = cfg.copy(since = mid)        // reanudación
                                    persist(cfg)
                                }
                            }
                        }
                    }
                } finally {
                    handle.dispose()
                }
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation is not logged or
                // retried as an error.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "ntfy: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // Delays run 5 s, 10 s, 20 s and so on up to 160 s, then stay at 300 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) = withContext(Dispatchers.IO) {
        val idx = to.lastIndexOf('/')
        if (idx <= 0) throw IllegalArgumentException("dirección de ntfy no válida")
        val url = "${baseUrl(to.substring(0, idx))}/${to.substring(idx + 1)}"
        val req = Request.Builder().url(url)
            .header("Cache", "yes")        // conservar el historial para que el destinatario pueda reanudar
            .header("Firebase", "no")      // no reenviar por FCM
            .post(text.toRequestBody("text/plain".toMediaType()))
            .build()
        // A non-2xx response throws IllegalStateException to the caller.
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) error("ntfy HTTP ${res.code}")
        }
    }
}
