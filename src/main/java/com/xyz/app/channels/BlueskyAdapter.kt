/*
 * Connects a Bluesky account's direct messages to the channel interface. It logs in with the
 * handle and app password, then polls the chat log from a stored cursor. Each incoming message
 * that matches FRAGMENT_REGEX goes to the caller's handler and is then deleted for this account
 * only. Outgoing messages reuse a conversation id cached per remote DID and return a
 * "convoId|messageId" reference that retract can delete later. The session token, the PDS host and
 * the config are shared across coroutines, and every cursor or DID change is persisted through
 * update.
 */
package com.xyz.app.channels

import com.xyz.app.data.BlueskyConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import com.xyz.channels.RetractableChannel
import java.util.concurrent.ConcurrentHashMap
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Canal Bluesky sobre los DMs (chat.bsky). Login con app password,
 * polling del log de conversaciones (eventos logCreateMessage) con cursor,
 * y envío/borrado vía xrpc con el header atproto-proxy hacia el servicio
 * de chat.
 *
 * Las direcciones (destinatario, remitentes y [myAddress]) son DIDs.
 */
public class BlueskyAdapter(
    initial: BlueskyConfig,
    private val persist: (BlueskyConfig) -> Unit,
) : ChannelAdapter, RetractableChannel { // retract → borrado sólo para mí
    override val id: String = "bluesky"

    /**
     * Replaced as a whole by update and never mutated in place, so readers always see a complete
     * config.
     */
    @Volatile private var cfg: BlueskyConfig = initial
    private val _status = MutableStateFlow<ChannelStatus>(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    /**
     * The 40-second read timeout bounds every blocking xrpc call made on Dispatchers.IO.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null means the next call must log in. It is also cleared when the server reports
     * ExpiredToken.
     */
    @Volatile private var accessJwt: String? = null
    /**
     * Used only until login finds a PDS endpoint in the DID document.
     */
    @Volatile private var pds: String = "https://bsky.social"
    /**
     * Makes concurrent callers that find no token share one createSession request.
     */
    private val loginLock = Mutex()
    // chat convoId por did remoto.
    private val convos = ConcurrentHashMap<String, String>()

    override val myAddress: String get() = cfg.did

    /**
     * Computes the new config from the current one, stores it, then hands it to persist, so the
     * cursor and DID survive restarts.
     */
    private fun update(f: (BlueskyConfig) -> BlueskyConfig) {
        cfg = f(cfg)
        persist(cfg)
    }

    private fun xrpc(method: String, query: Map<String, String> = emptyMap()): HttpUrl {
        val b = "${pds.trimEnd('/')}/xrpc/$method".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    /** Llamada xrpc autenticada. [retry] permite una renovación de sesión. */
    private suspend fun call(
        method: String,
        query: Map<String, String> = emptyMap(),
        body: JsonObject? = null,
        chat: Boolean = false,
        retry: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        val token = accessJwt ?: login()
        val rb = Request.Builder()
            .url(xrpc(method, query))
            .header("Authorization", "Bearer $token")
        // Routes the request through the PDS to the chat service.
        if (chat) rb.header("atproto-proxy", "did:web:api.bsky.chat#bsky_chat")
        if (body != null) rb.post(body.toString().toRequestBody(jsonType)) else rb.get()
        // The response is closed after its body is read whole. A missing body becomes "".
        val (code, text) = http.newCall(rb.build()).execute().use {
            it.code to (it.body?.string() ?: "")
        }
        // A 400 or 401 response retries only when the body mentions ExpiredToken. Clearing the
        // token makes the retry log in again, and retry=false stops a second retry.
        if ((code == 401 || code == 400) && retry && text.contains("ExpiredToken")) {
            accessJwt = null
            return@withContext call(method, query, body, chat, retry = false)
        }
        // The status code and body are kept so run can choose a message for the user.
        if (code !in 200..299) throw BlueskyException(code, text)
        // An empty reply parses as {}. A top-level value that is not an object fails the cast.
        json.parseToJsonElement(text.ifBlank { "{}" }) as JsonObject
    }

    private suspend fun login(): String = loginLock.withLock {
        // A caller that waited on the lock finds the token the first caller already obtained.
        accessJwt?.let { return@withLock it } // ya renovado por el primero
        val body = buildJsonObject {
            // For example, " @alice.bsky.social" is sent as "alice.bsky.social".
            put("identifier", cfg.handle.trim().removePrefix("@"))
            put("password", cfg.appPassword)
        }
        // The session is always created on bsky.social, whatever pds holds.
        val (code, text) = withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder()
                    .url("https://bsky.social/xrpc/com.atproto.server.createSession")
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
            ).execute().use { it.code to (it.body?.string() ?: "") }
        }
        if (code !in 200..299) throw BlueskyException(code, text)
        val res = json.parseToJsonElement(text) as JsonObject
        val did = res["did"].s() ?: error("Bluesky no devolvió el DID")
        // Las llamadas xrpc van al PDS declarado en el DID document.
        res["didDoc"].o()?.get("service").a()
            ?.firstOrNull { it.o()?.get("id").s()?.endsWith("#atproto_pds") == true }
            ?.o()?.get("serviceEndpoint").s()?.let { pds = it }
        // The config is only written when the DID differs from the stored one.
        if (did != cfg.did) update { it.copy(did = did) }
        val token = res["accessJwt"].s() ?: error("Bluesky no devolvió la sesión")
        accessJwt = token
        token
    }

    override suspend fun run(onIncoming: suspend (from: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        // Reset to 5 seconds after each successful connect.
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            try {
                _status.value = ChannelStatus.connecting
                login()
                // Inicialización: saltar el historial previo la primera vez.
                if (cfg.cursor == null) {
                    val head = call("chat.bsky.convo.getLog", chat = true)
                    update { it.copy(cursor = head["cursor"].s() ?: "") }
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    // A blank cursor sends no query parameter.
                    val q = cfg.cursor?.takeIf { it.isNotBlank() }
                        ?.let { mapOf("cursor" to it) } ?: emptyMap()
                    val r = call("chat.bsky.convo.getLog", q, chat = true)
                    for (el in r["logs"].a() ?: emptyList<JsonElement>()) {
                        val entry = el.o() ?: continue
                        if (entry["\$type"].s() != "chat.bsky.convo.defs#logCreateMessage") continue
                        val msg = entry["message"].o() ?: continue
                        val from = msg["sender"].o()?.get("did").s() ?: continue
                        val text = msg["text"].s() ?: continue
                        if (from == cfg.did) continue // eco de mis propios envíos
                        // The conversation id is cached before the fragment check, so replies to
                        // any sender skip getConvoForMembers.
                        entry["convoId"].s()?.let { convos[from] = it }
                        // Lo que no es un fragmento se ignora.
                        if (!FRAGMENT_REGEX.containsMatchIn(text)) continue
                        // If the handler throws, the outer catch runs before the cursor moves, so
                        // the whole batch is fetched again after the backoff.
                        onIncoming(from, text)
                        // Fragmento consumido: borrarlo SÓLO PARA MÍ en el
                        // PDS; el remitente conserva su lado.
                        runCatching {
                            deleteForSelf(
                                entry["convoId"].s() ?: return@runCatching,
                                msg["id"].s() ?: return@runCatching,
                            )
                        }
                    }
                    // The cursor only advances after the whole batch is handled.
                    val nextCursor = r["cursor"].s()
                    if (nextCursor != null && nextCursor != cfg.cursor) update { it.copy(cursor = nextCursor) }
                    delay(4_000L)
                }
            } catch (e: Exception) {
                // Rethrows cancellation so that shutting down is not reported as an error.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "Bluesky: ${e.message}")
                val msg = when {
                    // A 401 is reported as bad credentials. Any other HTTP error whose body
                    // mentions "chat" is reported as a password without DM permission.
                    e is BlueskyException && e.code == 401 ->
                        "usuario o contraseña de aplicación incorrectos"
                    e is BlueskyException && e.body.contains("chat", ignoreCase = true) ->
                        "la contraseña de aplicación no tiene permiso para mensajes directos"
                    else ->  e.message ?: "error de conexión"
                }
                _status.value = ChannelStatus.error(msg)
                delay(backoff)
                // The wait doubles from 5 s through 10, 20, 40, 80 and 160 s, then stays at 300 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        // Reached when the loops end because the coroutine is no longer active.
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) { sendRetractable(to, text) }

    /** Envío con ref re-borrable: "convoId|messageId". */
    override suspend fun sendRetractable(to: String, text: String): String? {
        // Recipient addresses must be DIDs, such as "did:plc:…".
        if (!to.startsWith("did:")) throw IllegalArgumentException("dirección de Bluesky no válida")
        // On a cache miss the server is asked for the conversation with that member, and the
        // returned id is cached.
        val convoId = convos[to] ?: run {
            val convoRes = call(
                "chat.bsky.convo.getConvoForMembers",
                mapOf("members" to to),
                chat = true,
            )
            (convoRes["convo"].o()?.get("id").s())
                ?.also { convos[to] = it }
                ?: error("no se pudo abrir el chat con $to")
        }
        val res = call(
            "chat.bsky.convo.sendMessage",
            body = buildJsonObject {
                put("convoId", convoId)
                putJsonObject("message") { put("text", text) }
            },
            chat = true,
        )
        // Returns null when the reply has no id, even though the message may already have been
        // sent.
        val messageId = res["id"].s() ?: return null
        return "$convoId|$messageId"
    }

    /** Retracta borrando el mensaje para mí en el PDS. */
    override suspend fun retract(ref: String) {
        // With limit 2, everything after the first '|' stays in the message id. A reference
        // without '|' is ignored.
        val parts = ref.split('|', limit = 2)
        if (parts.size != 2) return
        deleteForSelf(parts[0], parts[1])
    }

    private suspend fun deleteForSelf(convoId: String, messageId: String) {
        // Deletes only this account's copy. The other member keeps theirs.
        call("chat.bsky.convo.deleteMessageForSelf", body = buildJsonObject {
            put("convoId", convoId)
            put("messageId", messageId)
        }, chat = true)
    }
}
