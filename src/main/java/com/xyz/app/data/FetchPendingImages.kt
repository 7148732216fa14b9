package com.xyz.app.data

import com.xyz.app.platform.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Descarga las fotos recibidas que faltan, comprueba su sha y las guarda cifradas (Media). Un
 * fallo de red las deja pendientes para la próxima pasada.
 */
internal suspend fun Repository.fetchPendingImages() = withContext(Dispatchers.IO) {
    _state.value.messages.filter { it.image != null && !it.outgoing && !it.imageReady && it.imageError == null }.forEach { m ->
        val ref = m.image ?: return@forEach
        val r = runCatching {
            val blob = downloadBlob(ref.url)
            if (Media.sha256(blob) != ref.sha) throw IllegalStateException("la foto no coincide")
            Media.file(m.id).writeBytes(blob)
        }
        val e = r.exceptionOrNull()
        if (e is IOException) Log.w("XYZ", "Foto pendiente: ${e.message}")
        else setMessage(m.id) { it.copy(imageReady = e == null, imageError = e?.let { x -> x.message ?: "error" }) }
    }
}
