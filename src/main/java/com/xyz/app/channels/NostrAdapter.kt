/*
 * Keeps one reconnecting websocket session per configured relay and passes accepted direct-message
 * events from all sessions into one unbounded inbox, which a single loop drains into onIncoming. A
 * socket enters the open map when it opens and leaves it when it closes or fails. That map sets
 * status and is the target set used by publish for sends and retractions. Incoming events are
 * deduplicated across relays and filtered by FRAGMENT_REGEX. Their created_at moves cfg.since
 * forward, which is persisted and used to resume subscriptions on reconnect.
 */
package com.xyz.app.channels

import com.xyz.app.data.NostrConfig
import com.xyz.app.data.b64d
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import com.xyz.channels.RetractableChannel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import uniffi.xyz_ffi.nostrPublicKey
import uniffi.xyz_ffi.nostrSignEvent

/**
 * Canal Nostr: mensajes kind 4 a través de relés configurables. Conecta a
 * todos los relés en paralelo y publica a todos los abiertos.
 */
class NostrAdapter(
    initial: NostrConfig,
    private val persist: (NostrConfig) -> Unit,
) : ChannelAdapter, RetractableChannel {
    override val id = "nostr"

    @Volatile private var cfg = initial

    /** Clave secreta decodificada de la configuración; la usan las llamadas FFI. */
    internal val secret = b64d(initial.secret)

    /** Clave pública derivada del secreto: esta es la dirección del canal. */
    override val myAddress: String = runCatching { nostrPublicKey(secret) }.getOrDefault("")

    /**
     * Starts disconnected; run sets connecting, updateStatus switches between connecting and
     * connected, and run's finally returns it to disconnected.
     */
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    /**
     * The ping interval makes a dead connection surface as onFailure, which ends the session and
     * triggers a reconnect.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by relay URL and holding only sockets that reached onOpen; written from listener
     * threads and read by publish.
     */
    private val open = ConcurrentHashMap<String, WebSocket>()

    /** Ids de eventos ya vistos en cualquier relé (como mucho 2000). */
    private val seen = object : LinkedHashMap<String, Boolean>(512, 0.75f, false) {
        // With insertion order (accessOrder false), the 2001st id evicts the earliest one
        // inserted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) =
            size > 2000
    }

    private fun updateStatus() {
        // An empty map means connecting, not disconnected, because sessions keep retrying while
        // run is active.
        _status.value = if (open.isEmpty()) ChannelStatus.connecting else ChannelStatus.connected
    }

    override suspend fun run(onIncoming: suspend (from: String, text: String) -> Unit) {
        // A blank address means nostrPublicKey failed, so run reports an error without opening any
        // relay.
        if (myAddress.isBlank()) {
            _status.value = ChannelStatus.error("clave de Nostr no válida")
            return
        }
        // Unlimited capacity lets trySend from socket threads succeed without waiting on a slow
        // onIncoming.
        val inbox = Channel<Pair<String, String>>(Channel.UNLIMITED)
        _status.value = ChannelStatus.connecting

        try {
            coroutineScope {
                cfg.relays.map { it.trim() }.filter { it.startsWith("wss://") || it.startsWith("ws://") }
                    .forEach { relay -> launch(Dispatchers.IO) { keepRelay(relay, inbox) } }
                // onIncoming runs sequentially on this coroutine; the inbox is never closed, so
                // only cancellation ends the loop.
                for ((from, text) in inbox) onIncoming(from, text)
            }
        } finally {
            // On exit, every registered socket gets a normal 1000 close and the map is emptied.
            open.values.forEach { runCatching { it.close(1000, null) } }
            open.clear()
            _status.value = ChannelStatus.disconnected
        }
    }

    /** Una sesión por relé con reconexión con backoff. */
    private suspend fun keepRelay(relay: String, inbox: Channel<Pair<String, String>>) {
        // Delays after each ended session run 5s, 10s, 20s, and so on, capped at 300s; onOpen
        // resets the delay to 5s.
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
          // Suspends until the socket closes or fails and yields a reason; cancelling the
          // coroutine cancels the socket.
          val reason = suspendCancellableCoroutine<String> { cont ->
            val subId = "xyz-${UUID.randomUUID().toString().take(8)}"
            val ws = http.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    open[relay] = webSocket
                    backoff = 5_000L
                    updateStatus()
                    // Desde 10 minutos antes del último evento, como mucho tres días atrás.
                    val since = maxOf(cfg.since - 600, System.currentTimeMillis() / 1000 - 3 * 24 * 3600)
                    webSocket.send("""["REQ","$subId",{"kinds":[4],"#p":["$myAddress"],"since":$since}]""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that are not JSON arrays are dropped silently.
                    val arr = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull()
                        ?: return
                    // Only EVENT frames pass; the event object sits at index 2, after the
                    // subscription id.
                    if ((arr.getOrNull(0) as? JsonPrimitive)?.contentOrNull != "EVENT") return
                    val ev = arr.getOrNull(2) as? JsonObject ?: return
                    val evId = (ev["id"] as? JsonPrimitive)?.contentOrNull ?: return
                    val content = (ev["content"] as? JsonPrimitive)?.contentOrNull ?: return
                    val from = (ev["pubkey"] as? JsonPrimitive)?.contentOrNull ?: return
                    // A missing created_at becomes 0, so it never advances since.
                    val created = (ev["created_at"] as? JsonPrimitive)?.longOrNull ?: 0L
                    // The id is recorded before the content filter, so a rejected event is not
                    // rechecked when another relay sends it.
                    synchronized(seen) { if (seen.put(evId, true) != null) return }
                    // Solo se aceptan contenidos con forma de fragmento XYZ.
                    if (!FRAGMENT_REGEX.containsMatchIn(content)) return
                    inbox.trySend(from to content)
                    // since only moves forward, and each advance is persisted.
                    if (created > cfg.since) {
                        cfg = cfg.copy(since = created)
                        persist(cfg)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // The two-argument remove drops the entry only if it still maps to this
                    // socket, so a stale callback cannot remove a newer session.
                    open.remove(relay, webSocket); updateStatus()
                    // The isActive guard makes the continuation resume at most once.
                    if (cont.isActive) cont.resume("cerrado ($code)")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    open.remove(relay, webSocket); updateStatus()
                    if (cont.isActive) cont.resume(t.message ?: "error")
                }
            })
            cont.invokeOnCancellation { runCatching { ws.cancel() } }
          }
          Log.w("XYZ", "Nostr $relay: $reason")
          delay(backoff)
          // Doubling happens after the wait, so the next failure waits longer.
          backoff = (backoff * 2).coerceAtMost(5 * 60_000L)
        }
    }

    /**
     * Same publish path; the event id is discarded.
     */
    override suspend fun send(to: String, text: String) { sendRetractable(to, text) }

    /**
     * Publica un evento kind 4 con el campo `p` del destinatario y devuelve
     * su id hex, o null si no aparece en el evento firmado.
     */
    override suspend fun sendRetractable(to: String, text: String): String? =
        withContext(Dispatchers.Default) {
            // The recipient must be exactly 64 lowercase hex characters, or the call throws.
            if (!Regex("^[0-9a-f]{64}$").matches(to))
                throw IllegalArgumentException("dirección de Nostr no válida")
            val tags = buildJsonArray { add(buildJsonArray { add(JsonPrimitive("p")); add(JsonPrimitive(to)) }) }
            // The signed event uses the current time in seconds, kind 4, the single p tag, and
            // text as the content.
            val event = nostrSignEvent(
                secret, (System.currentTimeMillis() / 1000).toULong(), 4u, tags.toString(), text,
            )
            publish(event)
            // The id is read back from the signed JSON; if no match is found the result is null,
            // even though the event was already published.
            Regex("\"id\"\\s*:\\s*\"([0-9a-f]{64})\"").find(event)?.groupValues?.get(1)
        }

    /**
     * Petición de borrado: evento kind 5 con tag `e` del id y contenido vacío.
     */
    override suspend fun retract(ref: String) = withContext(Dispatchers.Default) {
        // An invalid ref is ignored silently, while send throws on an invalid address.
        if (!Regex("^[0-9a-f]{64}$").matches(ref)) return@withContext
        val tags = buildJsonArray { add(buildJsonArray { add(JsonPrimitive("e")); add(JsonPrimitive(ref)) }) }
        publish(nostrSignEvent(secret, (System.currentTimeMillis() / 1000).toULong(), 5u, tags.toString(), ""))
    }

    internal fun publish(event: String) {
        // Publishing works from a snapshot of open sockets; error throws IllegalStateException.
        val targets = open.values.toList()
        if (targets.isEmpty()) error("ningún relé de Nostr conectado")
        val msg = "[\"EVENT\",$event]"
        // WebSocket.send only reports whether the message was queued, so this counts enqueued
        // frames, not relay acceptance.
        val ok = targets.count { it.send(msg) }
        if (ok == 0) error("no se pudo publicar en ningún relé")
    }
}
