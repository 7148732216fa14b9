/*
 * Sends a photo message. It reads the stored encrypted blob, uploads it by HTTP PUT to the
 * configured ntfy topic, and puts the returned url and expiry into the message's image reference.
 * It then sends an envelope carrying that reference through sendToChat. If the upload fails, only
 * the message status is changed and nothing is sent.
 */
package com.xyz.app.data

import com.xyz.app.platform.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sube el blob cifrado de la foto [msgId] como adjunto de ntfy (ahí se queda cifrado) y envía
 * su referencia a [chatKey].
 */
internal suspend fun Repository.uploadAndSend(chatKey: String, msgId: String) {
    // Does nothing if the message is missing or has no image.
    val m = _state.value.messages.firstOrNull { it.id == msgId } ?: return
    val ref = m.image ?: return
    val r = runCatching { withContext(Dispatchers.IO) { uploadBlob(Media.file(msgId).readBytes(), msgId) } }
    // On upload failure the status holds the error text and the function returns before sending.
    r.exceptionOrNull()?.let { e ->
        Log.w("XYZ", "No se pudo subir la foto", e)
        setMessage(msgId) { it.copy(imageReady = true, status = "no se pudo subir la foto: ${e.message}") }
        return
    }
    val (url, exp) = r.getOrThrow()
    val img = ref.copy(url = url, exp = exp)
    setMessage(msgId) { it.copy(image = img, imageReady = true, status = "enviando") }
    // Blank text becomes null, so the envelope carries only the photo.
    sendToChat(chatKey, Envelope(id = msgId, t = m.text.ifBlank { null }, ttl = m.ttlSec, img = img), msgId)
}

/** PUT al tema ntfy con el blob; devuelve la url del adjunto y cuándo caduca. */
private fun Repository.uploadBlob(blob: ByteArray, name: String): Pair<String, Long> {
    val ntfy = _state.value.ntfy
    if (ntfy.server.isBlank() || ntfy.topic.isBlank()) throw IllegalStateException("configura ntfy para enviar fotos")
    val server = ntfy.server.trim().trimEnd('/').let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
    val req = Request.Builder().url("$server/${ntfy.topic}")
        .header("Filename", "$name.bin")
        .put(blob.toRequestBody())
        .build()
    // Blocking call; uploadAndSend runs it on Dispatchers.IO.
    http.newCall(req).execute().use { res ->
        if (!res.isSuccessful) throw IllegalStateException("ntfy respondió ${res.code}")
        // The reply must contain an attachment object with a url; a missing expires value becomes
        // 0.
        val att = Json.parseToJsonElement(res.body?.string().orEmpty()).jsonObject["attachment"]?.jsonObject
            ?: throw IllegalStateException("ntfy no guardó el adjunto")
        val url = att["url"]?.jsonPrimitive?.content ?: throw IllegalStateException("ntfy no dio el enlace")
        return url to (att["expires"]?.jsonPrimitive?.longOrNull ?: 0L)
    }
}
