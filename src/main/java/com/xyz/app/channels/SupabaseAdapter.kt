package com.xyz.app.channels

import com.xyz.app.data.SupabaseConfig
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Canal Supabase como bandeja asíncrona: la dirección de un contacto tiene la
 * forma "host/inbox/apikey".
 *
 * Toda la lógica de la bandeja vive en dos funciones rpc del servidor
 * (xyz_put y xyz_take); la tabla queda cerrada por Row Level Security y la
 * apikey "anon" solo puede ejecutar esas funciones.
 */
class SupabaseAdapter(private val cfg: SupabaseConfig) : ChannelAdapter {
    override val id = "supabase"
    override val myAddress = cfg.address

    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /** Llama a una rpc y devuelve el cuerpo bruto; lanza si la respuesta no es correcta. */
    private fun rpc(host: String, key: String, fn: String, body: String): String {
        val req = Request.Builder()
            .url("https://$host/rest/v1/rpc/$fn")
            .header("apikey", key)
            .header("Authorization", "Bearer $key")
            .post(body.toRequestBody(jsonType))
            .build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // 404: las funciones aún no se han instalado en el proyecto.
                throw IllegalStateException(
                    if (r.code == 404) "Falta preparar la base de datos (SQL de XYZ)"
                    else "Supabase HTTP ${r.code}: ${text.take(150)}"
                )
            }
            return text
        }
    }

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = 5_000L
        _status.value = ChannelStatus.connecting
        while (currentCoroutineContext().isActive) {
            try {
                val out = withContext(Dispatchers.IO) {
                    // Surrounding whitespace in the configured key is removed before it goes into
                    // both headers.
                    rpc(cfg.host, cfg.key.trim(), "xyz_take",
                        buildJsonObject { put("p_inbox", cfg.inbox) }.toString())
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                // xyz_take deletes the rows it returns, so each body arrives at most once; a
                // response that isn't a JSON array counts as no rows.
                val rows = (runCatching { json.parseToJsonElement(out) as JsonArray }
                    .getOrNull()) ?: JsonArray(emptyList())
                for (row in rows) {
                    val body = (row as? JsonPrimitive)?.contentOrNull ?: continue
                    // The table stores no sender, so the sender address is passed empty; bodies
                    // that don't match FRAGMENT_REGEX are dropped.
                    if (FRAGMENT_REGEX.containsMatchIn(body)) onIncoming("", body)
                }
                // Polls every 4 s while the server keeps answering.
                delay(4_000)
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation ends the loop instead
                // of being reported as an error and retried.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "supabase: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // Doubles after each failure: 5 s, 10 s, 20 s and so on, capped at 300 s; a
                // successful take resets it to 5 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) {
        withContext(Dispatchers.IO) {
            // limit = 3 keeps any further slashes in the apikey: "h/i/a/b" gives ["h", "i",
            // "a/b"].
            val parts = to.split('/', limit = 3)
            require(parts.size == 3) { "dirección de Supabase no válida" }
            rpc(parts[0], parts[2], "xyz_put", buildJsonObject {
                put("p_inbox", parts[1])
                put("p_body", text)
            }.toString())
        }
    }

    /**
     * Both functions ignore inbox names shorter than 32 characters; each put also purges rows
     * older than two days, and a body of 4000 or more characters makes the insert fail.
     */
    companion object {
        /**
         * SQL que el propietario ejecuta una vez en su proyecto. Crea la tabla
         * (cerrada por RLS) y las dos funciones, y concede a la apikey anon
         * solo la ejecución de esas funciones.
         */
        const val SETUP_SQL = """create table if not exists xyz_inbox (
  id bigint generated always as identity primary key,
  inbox text not null,
  body text not null check (length(body) < 4000),
  created_at timestamptz not null default now()
);
create index if not exists xyz_inbox_inbox on xyz_inbox(inbox);
alter table xyz_inbox enable row level security;
revoke all on xyz_inbox from anon, authenticated;

create or replace function xyz_put(p_inbox text, p_body text) returns void
language sql security definer set search_path = public as $$
  insert into xyz_inbox(inbox, body) select p_inbox, p_body where length(p_inbox) >= 32;
  delete from xyz_inbox where created_at < now() - interval '2 days';
$$;

create or replace function xyz_take(p_inbox text) returns setof text
language sql security definer set search_path = public as $$
  delete from xyz_inbox where inbox = p_inbox and length(p_inbox) >= 32 returning body;
$$;

revoke all on function xyz_put(text, text), xyz_take(text) from public;
grant execute on function xyz_put(text, text), xyz_take(text) to anon;"""
    }
}
