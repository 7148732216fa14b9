package com.xyz.app.channels

import com.xyz.app.data.TelegramBotConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Canal por bot de Telegram: los dos bots administran un canal privado y escriben en él.
 * La dirección es "canal/bot"; cada fragmento empieza por "@<bot destino> " y el destinatario lo
 * borra al leerlo. Recepción con long polling de getUpdates (channel_post) y offset guardado.
 */
class TelegramBotAdapter(
    initial: TelegramBotConfig,
    private val persist: (TelegramBotConfig) -> Unit,
) : ChannelAdapter {

    override val id = "telegram"
    @Volatile private var cfg = initial
    override val myAddress: String get() = cfg.address
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    // getUpdates espera hasta POLL_SECONDS: el timeout de lectura va por encima.
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(POLL_SECONDS + 30L, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /** Llama a un método del Bot API y devuelve `result`. Cancelar la corrutina corta la petición. */
    private suspend fun api(method: String, body: JsonObject = JsonObject(emptyMap())): JsonElement? {
        val call = http.newCall(
            Request.Builder().url("https://api.telegram.org/bot${cfg.token.trim()}/$method")
                .post(body.toString().toRequestBody(jsonType)).build()
        )
        val (code, text) = suspendCancellableCoroutine<Pair<Int, String>> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) =
                    cont.resumeWith(runCatching { response.use { it.code to it.body?.string().orEmpty() } })
            })
        }
        val res = runCatching { json.parseToJsonElement(text) }.getOrNull().o()
        if (res?.get("ok").s() != "true") {
            error(if (code == 401) "Token del bot incorrecto" else "Telegram HTTP $code: ${res?.get("description").s() ?: text.take(150)}")
        }
        return res?.get("result")
    }

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            try {
                _status.value = ChannelStatus.connecting
                val botId = api("getMe").o()?.get("id").s() ?: error("getMe vacío")
                if (botId != cfg.botId) { cfg = cfg.copy(botId = botId); persist(cfg) }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    val updates = api("getUpdates", buildJsonObject {
                        put("offset", cfg.offset)
                        put("timeout", POLL_SECONDS)
                        putJsonArray("allowed_updates") { add("channel_post") }
                    }).a().orEmpty().mapNotNull { it.o() }
                    for (u in updates) {
                        u["channel_post"].o()?.let { handle(it, onIncoming) }
                        // El offset avanza tras cada update: confirmarlo lo quita del servidor.
                        u["update_id"].s()?.toLongOrNull()?.let { cfg = cfg.copy(offset = it + 1) }
                    }
                    if (updates.isNotEmpty()) persist(cfg)
                }
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "telegram: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // 5 s, 10 s, 20 s… hasta 300 s; una conexión correcta lo devuelve a 5 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    private suspend fun handle(post: JsonObject, onIncoming: suspend (String, String) -> Unit) {
        val chat = post["chat"].o()?.get("id").s() ?: return
        // Sin ID de canal configurado, el primer canal en el que se publica es el nuestro.
        if (cfg.chatId.isBlank()) { cfg = cfg.copy(chatId = chat); persist(cfg) }
        if (chat != cfg.chatId) return
        val text = post["text"].s() ?: return
        // Solo lo dirigido a este bot y con fragmento; lo demás se deja en el canal.
        if (!text.startsWith("@${cfg.botId} ") || !FRAGMENT_REGEX.containsMatchIn(text)) return
        onIncoming("", text)
        val mid = post["message_id"].s()?.toLongOrNull() ?: return
        runCatching { api("deleteMessage", buildJsonObject { put("chat_id", chat); put("message_id", mid) }) }
            .onFailure { Log.w("XYZ", "telegram: no se pudo borrar: ${it.message}") }
    }

    override suspend fun send(to: String, text: String) {
        // to = "canal/bot"
        val i = to.lastIndexOf('/')
        require(i > 0 && i < to.length - 1) { "dirección de Telegram no válida" }
        api("sendMessage", buildJsonObject {
            put("chat_id", to.substring(0, i))
            put("text", "@${to.substring(i + 1)} $text")
        })
    }

    private companion object {
        const val POLL_SECONDS = 25
    }
}
