package com.xyz.app.channels

import com.xyz.app.data.GitHubConfig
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Canal por comentarios en una issue de un repositorio privado que comparten los dos.
 * La dirección es "dueño/repo#issue/login"; cada fragmento es un comentario que empieza por
 * "@login " del destinatario, quien lo borra al leerlo. Sondeo de comentarios con `since`.
 */
class GitHubAdapter(initial: GitHubConfig, private val persist: (GitHubConfig) -> Unit) : ChannelAdapter {

    override val id = "github"
    @Volatile private var cfg = initial
    override val myAddress: String get() = cfg.address
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /** Llamada a la API REST. Bloqueante → llamar desde Dispatchers.IO. */
    private fun api(method: String, path: String, body: JsonObject? = null): JsonElement? {
        val b = Request.Builder()
            .url("https://api.github.com$path".toHttpUrl())
            .header("Authorization", "Bearer ${cfg.token.trim()}")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
        when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(jsonType))
        }
        http.newCall(b.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) error(
                when (res.code) {
                    401 -> "Token de GitHub incorrecto"
                    403, 404 -> "Sin acceso al repositorio o a la issue"
                    else -> "GitHub HTTP ${res.code}: ${text.take(150)}"
                }
            )
            return if (text.isBlank()) null else json.parseToJsonElement(text)
        }
    }

    /** Sin número de issue se usa la abierta titulada [ISSUE_TITLE] del repositorio, o se crea. */
    private fun findIssue(): Int {
        val found = api("GET", "/repos/${cfg.repo}/issues?state=open&per_page=100").a()
            ?.mapNotNull { it.o() }
            ?.firstOrNull { it["title"].s() == ISSUE_TITLE && it["pull_request"] == null }
        val issue = found ?: api("POST", "/repos/${cfg.repo}/issues", buildJsonObject { put("title", ISSUE_TITLE) }).o()
        return issue?.get("number").s()?.toIntOrNull() ?: error("GitHub no devolvió la issue")
    }

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            try {
                _status.value = ChannelStatus.connecting
                withContext(Dispatchers.IO) {
                    // El login sale del token y queda guardado: forma parte de mi dirección.
                    val login = api("GET", "/user").o()?.get("login").s() ?: error("GitHub no devolvió el usuario")
                    val issue = if (cfg.issue > 0) cfg.issue else findIssue()
                    if (login != cfg.login || issue != cfg.issue) { cfg = cfg.copy(login = login, issue = issue); persist(cfg) }
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    val comments = withContext(Dispatchers.IO) {
                        val since = cfg.since?.let { "&since=$it" }.orEmpty()
                        api("GET", "/repos/${cfg.repo}/issues/${cfg.issue}/comments?per_page=100$since") as? JsonArray
                    }.orEmpty().mapNotNull { it.o() }
                    for (c in comments) handle(c, onIncoming)
                    // El cursor avanza tras entregar la página entera; `since` incluye su propio
                    // instante, así que un comentario puede volver a verse (el núcleo ignora repeticiones).
                    val newest = comments.mapNotNull { it["updated_at"].s() }.maxOrNull()
                    if (newest != null && newest != cfg.since) { cfg = cfg.copy(since = newest); persist(cfg) }
                    delay(if (comments.size >= 100) 1_000 else 5_000)
                }
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "github: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // 5 s, 10 s, 20 s… hasta 300 s; una conexión correcta lo devuelve a 5 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    private suspend fun handle(c: JsonObject, onIncoming: suspend (String, String) -> Unit) {
        val author = c["user"].o()?.get("login").s() ?: return
        if (author.equals(cfg.login, ignoreCase = true)) return     // mis propios envíos
        val body = c["body"].s() ?: return
        // Solo lo dirigido a mí y con fragmento; lo demás se deja tal cual.
        if (!body.startsWith("@${cfg.login} ", ignoreCase = true) || !FRAGMENT_REGEX.containsMatchIn(body)) return
        onIncoming("${cfg.repo}#${cfg.issue}/$author", body)
        val cid = c["id"].s() ?: return
        withContext(Dispatchers.IO) {
            runCatching { api("DELETE", "/repos/${cfg.repo}/issues/comments/$cid") }
                .onFailure { Log.w("XYZ", "github: no se pudo borrar: ${it.message}") }
        }
    }

    override suspend fun send(to: String, text: String) = withContext(Dispatchers.IO) {
        // to = "dueño/repo#issue/login"
        val repo = to.substringBefore('#')
        val rest = to.substringAfter('#', "")
        val issue = rest.substringBefore('/')
        val login = rest.substringAfter('/', "")
        require('/' in repo && issue.toIntOrNull() != null && login.isNotBlank()) { "dirección de GitHub no válida" }
        api("POST", "/repos/$repo/issues/$issue/comments", buildJsonObject { put("body", "@$login $text") })
        return@withContext
    }

    private companion object {
        const val ISSUE_TITLE = "XYZ"
    }
}
