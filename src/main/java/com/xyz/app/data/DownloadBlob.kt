/*
 * Downloads an HTTP or HTTPS URL into memory, turning every failure into an IllegalStateException
 * with a short message. It checks the scheme, maps 404 and 410 to server expiry, rejects other
 * non-success codes, checks the declared length, then copies 16 KiB chunks.
 */
package com.xyz.app.data

import java.io.ByteArrayOutputStream

import okhttp3.Request

/**
 * Descarga un blob desde [url] (como mucho 16 MiB). Bloqueante: llamar fuera
 * del hilo principal.
 */
internal suspend fun Repository.downloadBlob(url: String): ByteArray {
    if (!url.startsWith("https://") && !url.startsWith("http://"))
        throw IllegalStateException("enlace no válido")
    val req = Request.Builder().url(url).build()
    http.newCall(req).execute().use { res ->
        if (res.code == 404 || res.code == 410)
            throw IllegalStateException("caducó en el servidor")
        if (!res.isSuccessful) throw IllegalStateException("el servidor respondió ${res.code}")
        val body = res.body ?: throw IllegalStateException("vacío")
        // contentLength() is -1 when unknown, so this only rejects declared oversize; the limit
        // check in the copy loop covers unreported or chunked bodies.
        if (body.contentLength() > Media.MAX_DOWNLOAD) throw IllegalStateException("demasiado grande")
        val out = ByteArrayOutputStream()
        body.byteStream().use { inp ->
            val buf = ByteArray(16384)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > Media.MAX_DOWNLOAD) throw IllegalStateException("demasiado grande")
            }
        }
        return out.toByteArray()
    }
}
