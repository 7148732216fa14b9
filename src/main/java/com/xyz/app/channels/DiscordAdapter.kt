package com.xyz.app.channels

import com.xyz.app.data.DiscordConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ALCANCE: el bot vive en UN canal. Se trabaja en el CANAL, no en DMs:
//   · la dirección es "canal/usuario" — responder va con mención al emisor;
//   · por el canal también pasa charla ajena al bot → SOLO se ingiere
//     lo que empieza por mención EXACTA `<@botId>` (y después se borra del canal).
// Sin servidor: polling REST de `GET /channels/{id}/messages?after=…`, 1 req/3 s,
// espera ante 429.
class DiscordAdapter(initial: DiscordConfig, private val persist: (DiscordConfig) -> Unit) : ChannelAdapter {

    override val id = "discord"
    override val myAddress: String get() = cfg.address
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    /**
     * cfg is replaced by run and read by send on other threads. Volatile makes each replacement
     * visible to them.
     */
    @Volatile private var cfg = initial
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /** Llamada síncrona a la API REST. Bloqueante → llamar desde Dispatchers.IO. */
    private fun api(method: String, path: String, body: JsonObject? = null): JsonElement? {
        val b = Request.Builder()
            .url("https://discord.com/api/v10$path")
            .header("Authorization", "Bot ${cfg.token.trim()}")
            .header("User-Agent", "DiscordBot (https://bot.example, 0.4)")
        when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(jsonType))
        }
        http.newCall(b.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (res.code == 429) {
                // retry_after is read as text and parsed as seconds; if it is missing or
                // unreadable, 1 s is used. The wait is clamped to 200 ms–30 s, so 0.05 s becomes
                // 200 ms.
                val wait = runCatching { json.parseToJsonElement(text).o()?.get("retry_after").s()?.toDouble() }
                    .getOrNull() ?: 1.0
                Thread.sleep((wait * 1000L).toLong().coerceIn(200L, 30_000L))
                return api(method, path, body) // reintenta tras la espera indicada
            }
            if (!res.isSuccessful) throw DiscordException(res.code, text)
            // A blank body, such as the empty reply to a DELETE, yields null rather than a parse
            // error.
            return if (text.isBlank()) null else json.parseToJsonElement(text)
        }
    }

    override suspend fun run(onIncoming: suspend (from: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            try {
                _status.value = ChannelStatus.connecting
                withContext(Dispatchers.IO) {
                    // El botId queda FIJADO al conectar.
                    val me = api("GET", "/users/@me").o() ?: error("users/@me vacío")
                    val botId = me["id"].s().orEmpty()
                    // The config is persisted only when the reported id differs from the stored
                    // one.
                    if (botId != cfg.botId) { cfg = cfg.copy(botId = botId); persist(cfg) }
                    if (cfg.lastId == null) {
                        // primer arranque: marcar el final y NO ingerir historial
                        val last = api("GET", "/channels/${cfg.channelId}/messages?limit=1") as? JsonArray
                        // On an empty channel there is no last message, so "0" is stored and later
                        // polls fetch everything after it.
                        cfg = cfg.copy(lastId = last?.firstOrNull().o()?.get("id").s() ?: "0")
                        persist(cfg)
                    }
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    val batch = withContext(Dispatchers.IO) {
                        api("GET", "/channels/${cfg.channelId}/messages?after=${cfg.lastId}&limit=100") as? JsonArray
                    } ?: JsonArray(emptyList())
                    val msgs = batch.mapNotNull { it.o() }
                        .sortedBy { it["id"].s()?.toULongOrNull() ?: 0uL } // de más viejo a más nuevo
                    for (m in msgs) {
                        handle(m, onIncoming)
                        cfg = cfg.copy(lastId = m["id"].s()) // avance por mensaje: nunca reprocesar tras un fallo
                    }
                    if (msgs.isNotEmpty()) persist(cfg)
                    // A full page of 100 means more messages may be waiting, so the next poll
                    // follows after 200 ms instead of 3 s.
                    delay(if (msgs.size >= 100) 200 else 3_000)
                }
            } catch (e: Exception) {
                // This rethrows on cancellation, so a stopped coroutine exits instead of being
                // reported as an error and retried.
                currentCoroutineContext().ensureActive()
                Log.w("Relay", "discord: ${e.message}")
                val code = (e as? DiscordException)?.code
                _status.value = ChannelStatus.error(
                    when (code) {
                        401 -> "Token del bot incorrecto"
                        403 -> "El bot no tiene acceso al canal"
                        404 -> "Canal no encontrado"
                        else -> e.message ?: "error de conexión"
                    }
                )
                delay(backoff)
                // The backoff grows 5 s, 10 s, 20 s and so on up to 300 s, and is reset to 5 s
                // once a connection succeeds.
                backoff = (backoff * 2).coerceAtMost(300_000L) // hasta 5 min ante un fallo sostenido
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    private suspend fun handle(m: JsonObject, onIncoming: suspend (String, String) -> Unit) {
        val author = m["author"].o()?.get("id").s() ?: return
        if (author == cfg.botId) return          // nunca nos comemos nuestro eco
        val content = m["content"].s() ?: return
        // charla ajena al bot: se ignora tal cual (no ingerir, no borrar)
        if (!content.startsWith("<@${cfg.botId}>")) return
        if (!FRAGMENT_REGEX.containsMatchIn(content)) return // la mención sola, sin fragmento: nada que hacer
        onIncoming("${cfg.channelId}/$author", content)
        // Ya entregado: se borra del canal.
        val mid = m["id"].s() ?: return
        withContext(Dispatchers.IO) {
            runCatching { api("DELETE", "/channels/${cfg.channelId}/messages/$mid") }
                .onFailure { Log.w("Relay", "discord: no se pudo borrar: ${it.message}") } // el lastId avanza y no se reprocesa
        }
    }

    override suspend fun send(to: String, text: String) = withContext(Dispatchers.IO) {
        // to = "canal/usuario"
        val i = to.lastIndexOf('/')
        // The split is at the last '/', so "123/456" gives channel "123" and target "456". The
        // channel part must not be empty.
        require(i > 0) { "dirección de Discord no válida" }
        val channel = to.substring(0, i)
        val target = to.substring(i + 1)
        api("POST", "/channels/$channel/messages", buildJsonObject {
            put("content", "<@$target>\n$text") // allowed_mentions más abajo = solo esta mención pinga
            putJsonObject("allowed_mentions") {
                // An empty parse list stops @everyone and role mentions in the text from pinging.
                // Only the users listed below are notified.
                putJsonArray("parse") {}
                putJsonArray("users") { add(target) }
            }
        })
        return@withContext
    }
}
