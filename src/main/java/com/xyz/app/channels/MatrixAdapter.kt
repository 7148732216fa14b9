package com.xyz.app.channels

import com.xyz.app.data.MatrixConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.RetractableChannel
import java.util.UUID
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Canal Matrix usando la API REST client-server directamente (sin SDK):
 * /login por contraseña, /sync en long-poll para recibir, y envío de mensajes
 * en salas directas.
 *
 * El mapeo dirección→sala se aprende solo: al recibir un mensaje o aceptar una
 * invitación se guarda la sala del remitente; al mandar a una dirección sin sala,
 * se crea una sala directa nueva invitándolo.
 */
class MatrixAdapter(
  initial: MatrixConfig,
  private val persist: (MatrixConfig) -> Unit,
) : ChannelAdapter, RetractableChannel {
  override val id = "matrix"
  override val myAddress = initial.userId.trim()

  @Volatile private var cfg = initial
  private val cfgLock = Any()
  private val sendLock = Mutex()

  private val _status = MutableStateFlow(ChannelStatus.disconnected)
  override val status: StateFlow<ChannelStatus> = _status

  private val http = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(90, TimeUnit.SECONDS) // long-poll de /sync
    .build()
  private val jsonType = "application/json".toMediaType()

  private fun update(f: (MatrixConfig) -> MatrixConfig) {
    // Writing cfg and persisting it under the lock keeps concurrent updates from losing each
    // other's changes, in memory and on disk.
    synchronized(cfgLock) { persist(f(cfg).also { cfg = it }) }
  }

  private fun url(vararg segments: String, query: Map<String, String> = emptyMap()): HttpUrl {
    // addPathSegment percent-encodes each segment, so room IDs with '!' or ':' stay a single
    // segment.
    val base = cfg.homeserver.trim().trimEnd('/').toHttpUrl().newBuilder()
      .addPathSegment("_matrix").addPathSegment("client").addPathSegment("v3")
    segments.forEach { base.addPathSegment(it) }
    query.forEach { (k, v) -> base.addQueryParameter(k, v) }
    return base.build()
  }

  private suspend fun call(method: String, url: HttpUrl, body: JsonObject? = null, auth: Boolean = true): JsonObject =
    withContext(Dispatchers.IO) {
      val req = Request.Builder().url(url)
        .method(
          method,
          body?.toString()?.toRequestBody(jsonType)
            ?: if (method == "GET") null else "{}".toRequestBody(jsonType),
        )
      if (auth) req.header("Authorization", "Bearer ${cfg.accessToken}")
      http.newCall(req.build()).execute().use { r ->
        val txt = r.body?.string().orEmpty()
        if (!r.isSuccessful) throw MatrixException(r.code, txt)
        // An empty response counts as an empty object. A non-object JSON reply throws here.
        Json.parseToJsonElement(txt.ifBlank { "{}" }) as JsonObject
      }
    }

  /** Entra por contraseña usando el localpart del MXID y guarda el token de acceso (si aún no hay uno). */
  private suspend fun login() {
    if (cfg.accessToken != null) return
    // "@name:hs.example" gives "name".
    val localpart = cfg.userId.removePrefix("@").substringBefore(":")
    val res = call(
      "POST",
      url("login"),
      buildJsonObject {
        put("type", "m.login.password")
        putJsonObject("identifier") { put("type", "m.id.user"); put("user", localpart) }
        put("password", cfg.password)
        put("initial_device_display_name", "XYZ")
      },
      auth = false,
    )
    val token = s(res["access_token"])
      ?: error("login sin token")
    update {
      it.copy(
        password = "", // ya no se necesita: queda el token de acceso
        accessToken = token,
        deviceId = s(res["device_id"]),
      )
    }
  }

  override suspend fun run(onIncoming: suspend (from: String, text: String) -> Unit) {
    // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
    currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
    var backoff = 5_000L
    while (currentCoroutineContext().isActive) {
      try {
        _status.value = ChannelStatus.connecting
        login()
        // Primer sync con timeline limit=0: solo para obtener el marcador "since"
        // sin entregar el historial de las salas a onIncoming.
        if (cfg.since == null) {
          val r = call("GET", url("sync", query = mapOf("filter" to """{"room":{"timeline":{"limit":0}}}""", "timeout" to "0")))
          update { it.copy(since = s(r["next_batch"])) }
        }
        _status.value = ChannelStatus.connected
        backoff = 5_000L
        while (currentCoroutineContext().isActive) {
          // Non-null because the first sync stored next_batch. If that sync returned none, this
          // throws and the outer loop retries it after the backoff.
          val since = cfg.since!!
          val r = call("GET", url("sync", query = mapOf("since" to since, "timeout" to "30000")))
          handleSync(r, onIncoming)
          // The marker advances only after handleSync finishes. If onIncoming throws, the same
          // batch is fetched again and its messages are delivered again.
          s(r["next_batch"])?.let { nb -> update { it.copy(since = nb) } }
        }
      } catch (e: Exception) {
        // Catching Exception also catches cancellation. This rethrows it so a cancelled run does
        // not log, back off and retry.
        currentCoroutineContext().ensureActive()
        Log.w("XYZ", "Matrix: ${e.message}")
        // 401/403 con token: el token ya no vale, se borra para volver a entrar por contraseña.
        if ((e as? MatrixException)?.let { it.code == 401 || it.code == 403 } == true &&
          cfg.accessToken != null
        ) {
          update { it.copy(accessToken = null) }
        }
        // Login blanks the password, so once the token is cleared nothing can log in again without
        // the user.
        if (cfg.accessToken == null && cfg.password.isBlank()) {
          _status.value =
            ChannelStatus.needsAuth("Sesión de Matrix caducada: vuelve a escribir la contraseña en Ajustes")
          return // no se puede auto-recuperar: el usuario debe tocar Ajustes
        }
        _status.value = ChannelStatus.error(e.message ?: "error de conexión")
        delay(backoff)
        // Waits 5 s, 10 s, 20 s and so on, capped at 300 s. It resets to 5 s after a successful
        // connect.
        backoff = (backoff * 2).coerceAtMost(300_000L)
      }
    }
    _status.value = ChannelStatus.disconnected
  }

  private suspend fun handleSync(r: JsonObject, onIncoming: suspend (String, String) -> Unit) {
    val rooms = o(r["rooms"]) ?: return
    // Invitaciones nuevas: aceptarlas y registrar el mapeo quien invita→sala.
    o(rooms["invite"])?.forEach { (roomId, roomEl) ->
      val room = o(roomEl)
      val stateEvents = a(o(room?.get("invite_state"))?.get("events"))
      val inviter = s(
        stateEvents?.mapNotNull { o(it) }
          ?.firstOrNull {
            // The inviter is the sender of the membership event whose state_key is our own user
            // ID.
            s(it["type"]) == "m.room.member" &&
              s(it["state_key"]) == myAddress
          }?.get("sender"),
      )
      // Si la aceptación falla, no se registra el mapeo.
      val joined = runCatching { call("POST", url("join", roomId)) }
      if (joined.isSuccess && inviter != null) {
        update { it.copy(rooms = it.rooms + (inviter to roomId)) }
      } else {
        joined.exceptionOrNull()?.let { Log.w("XYZ", "Matrix: no se pudo unir a $roomId: ${it.message}") }
      }
    }
    // Mensajes nuevos en las salas a las que ya estamos unidos.
    o(rooms["join"])?.forEach { (roomId, roomEl) ->
      val room = o(roomEl)
      val events = a(o(room?.get("timeline"))?.get("events")) ?: return@forEach
      events.mapNotNull { o(it) }.forEach { ev ->
        if (s(ev["type"]) != "m.room.message") return@forEach
        val sender = s(ev["sender"]) ?: return@forEach
        // Sync also returns our own sent messages; these are skipped so they are not delivered as
        // incoming.
        if (sender == myAddress) return@forEach
        val body = s(o(ev["content"])?.get("body")) ?: return@forEach
        // Only a missing mapping is added, so the first room seen for a sender is kept. Messages
        // from other rooms do not replace it.
        if (!cfg.rooms.containsKey(sender)) {
          // registrar el mapeo si falta
          update { it.copy(rooms = it.rooms + (sender to roomId)) }
        }
        onIncoming(sender, body)
      }
    }
  }

  /** Crea una sala directa invitando al otro y la guarda en el mapeo. */
  private suspend fun createRoom(to: String): String {
    val res = call(
      "POST",
      url("createRoom"),
      buildJsonObject {
        put("preset", "trusted_private_chat")
        put("is_direct", true)
        putJsonArray("invite") { add(JsonPrimitive(to)) }
      },
    )
    val roomId = s(res["room_id"]) ?: error("createRoom sin room_id")
    update { it.copy(rooms = it.rooms + (to to roomId)) }
    return roomId
  }

  override suspend fun send(to: String, text: String) {
    sendRetractable(to, text)
  }

  /**
   * Serialises sends so concurrent sends to an address with no room create only one room.
   */
  override suspend fun sendRetractable(to: String, text: String): String? = sendLock.withLock {
    login()
    val body = buildJsonObject {
      put("msgtype", "m.text")
      put("body", text)
    }
    var roomId = cfg.rooms[to] ?: createRoom(to)
    val res = try {
      // Each attempt gets its own transaction ID, so the retry below is not treated as a duplicate
      // of the first PUT.
      val txn = UUID.randomUUID().toString()
      call("PUT", url("rooms", roomId, "send", "m.room.message", txn), body)
    } catch (e: MatrixException) {
      if (e.code != 403) throw e
      // 403 en la sala guardada: olvidarla y crear otra.
      update { it.copy(rooms = it.rooms - to) }
      roomId = createRoom(to)
      val txn = UUID.randomUUID().toString()
      call("PUT", url("rooms", roomId, "send", "m.room.message", txn), body)
    }
    // Devuelve "roomId|eventId" para poder borrarlo después con retract.
    s(res["event_id"])?.let { "$roomId|$it" }
  }

  override suspend fun retract(ref: String) {
    // Splits at the first '|': "!r:hs|$e" gives room "!r:hs" and event "$e". A ref without '|' is
    // ignored.
    val (roomId, eventId) = ref.split('|', limit = 2).takeIf { it.size == 2 } ?: return
    login()
    call("PUT", url("rooms", roomId, "redact", eventId, UUID.randomUUID().toString()), buildJsonObject { put("reason", "xyz") })
  }
}
