package com.xyz.app.channels

import com.xyz.app.data.MastodonConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import com.xyz.channels.RetractableChannel
import java.util.UUID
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Canal por Mastodon/Fediverse: un mensaje = un status DIRECTO
 * (visibilidad `direct`). Cada status lleva una mención `@destino` y la
 * marca `xyz <id> i/N <fragmento>`, que reconstruye el paquete en orden
 * y descarta todo lo que no sea de XYZ.
 *
 * Recepción sondeando las notificaciones `mention` a partir de `since_id`.
 */
class MastodonAdapter(
    initial: MastodonConfig,
    private val persist: (MastodonConfig) -> Unit,
) : ChannelAdapter, RetractableChannel {
    override val id = "mastodon"

    /**
     * Volatile because run writes it on the IO dispatcher while other calls may read it from
     * elsewhere.
     */
    @Volatile private var cfg: MastodonConfig = initial

    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    // paquetes a medio recibir: "acct|xyzId" → (timestamp, fragmentos)
    private val pending = HashMap<String, Pair<Long, Array<String?>>>()

    override val myAddress: String get() = cfg.acct

    private val host: String
        get() = cfg.instance.trim().trimEnd('/').removePrefix("https://").removePrefix("http://")

    /** Llamada JSON a la API con el token. Respuesta no exitosa → [MastodonException]. */
    private fun api(method: String, path: String, form: Map<String, String>? = null): JsonElement? {
        val b = Request.Builder()
            .url("https://$host$path")
            .header("Authorization", "Bearer ${cfg.token.trim()}")
        when {
            form != null -> b.post(
                FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build(),
            )
            // A POST without form fields still sends an empty form body. Any other method falls
            // through to a GET.
            method == "POST" -> b.post(FormBody.Builder().build())
            method == "DELETE" -> b.delete()
        }
        http.newCall(b.build()).execute().use {
            val body = it.body?.string() ?: ""
            if (!it.isSuccessful) throw MastodonException(it.code, body)
            // A blank successful response, as from DELETE or dismiss, returns null instead of a
            // JSON parse error.
            return if (body.isBlank()) null else json.parseToJsonElement(body)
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
                    val me = o(api("GET", "/api/v1/accounts/verify_credentials"))
                        ?: error("cuenta vacía")
                    val acct = s(me["username"]) + "@" + host
                    var c = cfg
                    if (acct != c.acct) c = c.copy(acct = acct)
                    if (c.sinceId == null) {
                        // Empezar en "ahora": nunca reprocesar el buzón viejo.
                        val last = api("GET", "/api/v1/notifications?types[]=mention&limit=1") as? JsonArray
                        // With no mention in the inbox, polling starts from "0".
                        c = c.copy(sinceId = s(o(last?.firstOrNull())?.get("id")) ?: "0")
                    }
                    if (c != cfg) { cfg = c; persist(c) }
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    val notifications = withContext(Dispatchers.IO) {
                        api(
                            "GET", "/api/v1/notifications?types[]=mention&since_id=${cfg.sinceId}&limit=40",
                        ) as? JsonArray ?: JsonArray(emptyList())
                    }
                    // Reproducir en orden de llegada (id ascendente) para
                    // que los paquetes se armen bien.
                    val sorted = notifications
                        .mapNotNull { o(it) }
                        .sortedBy { s(it["id"])?.toBigIntegerOrNull() }
                    for (n in sorted) {
                        handle(n, onIncoming)
                        // sinceId moves forward only after a notification is handled. It is
                        // persisted once per batch, not per notification.
                        cfg = cfg.copy(sinceId = s(n["id"]))
                    }
                    if (sorted.isNotEmpty()) persist(cfg)
                    // Lote lleno = puede quedar más: siguiente sondeo enseguida.
                    delay(if (sorted.size >= 40) 500L else 5_000)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown here so the outer loop exits instead of treating it as
                // a connection error.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "mastodon: ${e.message}")
                val msg = when ((e as? MastodonException)?.code) {
                    401, 403 -> "Token de Mastodon incorrecto o sin permisos"
                    else -> e.message ?: "error de conexión"
                }
                _status.value = ChannelStatus.error(msg)
                delay(backoff)
                // The backoff runs 5, 10, 20, 40, 80, 160 s and then stays at 300 s. It resets to
                // 5 s after the next successful connect.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    private suspend fun handle(
        n: JsonObject,
        onIncoming: suspend (from: String, text: String) -> Unit,
    ) {
        val status = o(n["status"]) ?: return
        if (s(status["visibility"]) != "direct") return
        val account = o(n["account"]) ?: return
        val acct = s(account["acct"]) ?: return
        // Las cuentas del propio servidor vienen sin @dominio;
        // aquí siempre se habla por dirección completa.
        val from = if ('@' in acct) acct else "$acct@$host"
        // El HTML del status → texto plano.
        val text = (s(status["content"]) ?: "")
            .replace(Regex("<br\\s*/?>|</p>"), " ")
            .replace(Regex("<[^>]+>"), "")
        val m = PART.find(text) ?: return // DM ajeno o chat normal del usuario
        val mid = m.groupValues[1]
        val i = m.groupValues[2].toInt()
        val total = m.groupValues[3].toInt()
        val fragment = m.groupValues[4]
        // The total is capped at 20 to bound the array allocated per packet, and an index outside
        // 1..total would fall outside that array.
        if (total !in 1..20 || i !in 1..total) return

        // Paquetes olvidados a la hora se descartan (evita fugas por
        // fragmentos huérfanos).
        val now = System.currentTimeMillis()
        // Stale packets are pruned on every incoming fragment, so an unfinished packet is kept for
        // at most one hour after its first fragment.
        pending.entries.removeAll { now - it.value.first > 3_600_000L }
        val parts = pending.getOrPut("$from|$mid") {
            now to arrayOfNulls(total)
        }.second
        // A packet id seen again with a different total is dropped rather than resized, so
        // fragments from two sends never mix in one array.
        if (parts.size != total) return // id reutilizado con otro total: ruido
        parts[i - 1] = fragment
        // Se descarta la notificación ya procesada para que no se
        // acumulen en la bandeja.
        withContext(Dispatchers.IO) {
            // A failed dismiss is ignored and does not stop reassembly.
            runCatching {
                api("POST", "/api/v1/notifications/${s(n["id"])}/dismiss")
            }
        }
        if (parts.any { it == null }) return
        pending.remove("$from|$mid")
        val full = parts.joinToString("")
        // The joined fragments must still contain a FRAGMENT_REGEX match, or the packet is
        // ignored.
        if (!FRAGMENT_REGEX.containsMatchIn(full)) return
        onIncoming(from, full)
    }

    override suspend fun send(to: String, text: String) { sendRetractable(to, text) }

    /**
     * Trocea el texto en statuses directos de [CHUNK] caracteres; devuelve
     * los ids publicados separados por comas, o null si no hay ninguno.
     */
    override suspend fun sendRetractable(to: String, text: String): String? = withContext(Dispatchers.IO) {
        val target = to.trim().removePrefix("@")
        require('@' in target) { "dirección de Mastodon no válida" }
        // 8 hex characters, so the id matches the first group of PART on the receiving side.
        val mid = UUID.randomUUID().toString().replace("-", "").take(8)
        // Empty text yields no chunks, so nothing is posted and the result is null.
        val chunks = text.chunked(CHUNK)
        val ids = chunks.mapIndexed { idx, frag ->
            val r = o(
                api(
                    "POST", "/api/v1/statuses",
                    mapOf(
                        "status" to "@$target xyz $mid ${idx + 1}/${chunks.size} $frag",
                        "visibility" to "direct",
                    ),
                ),
            )
            s(r?.get("id"))
        }
        ids.filterNotNull().joinToString(",").ifBlank { null }
    }

    override suspend fun retract(ref: String) {
        withContext(Dispatchers.IO) {
            // Blank ids are skipped, and one failed delete does not stop the others.
            ref.split(',').forEach { id ->
                if (id.isNotBlank()) runCatching { api("DELETE", "/api/v1/statuses/$id") }
            }
        }
    }

    companion object {
        private const val CHUNK = 380 // caracteres por status, texto plano
        private val PART = Regex("xyz ([0-9a-f]{8}) (\\d+)/(\\d+) (\\S+)")
    }
}
