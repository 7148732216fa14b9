package com.xyz.app.data

import com.xyz.app.platform.Log
import com.xyz.app.platform.PickedPhoto

import java.util.UUID

import uniffi.xyz_ffi.randomBytes
import uniffi.xyz_ffi.vaultEncrypt

/**
 * Envía una imagen (y su pie opcional) a [chatKey]: la comprime, cifra el
 * blob con una clave nueva, lo guarda en local, añade el mensaje [msgId] como
 * pendiente y después lo sube y envía.
 */
internal suspend fun Repository.sendPhotoMessage(photo: PickedPhoto, chatKey: String, msgId: String, caption: String) {
    val processed =
        try {
            Media.compress(photo)
        } catch (e: Exception) {
            Log.w("XYZ", "Foto no válida", e)
            // A failed compression leaves only a local notice; nothing is encrypted, stored or
            // sent.
            addMessage(
                ChatMessage(
                    id = UUID.randomUUID().toString(),
                    contactId = chatKey,
                    outgoing = true,
                    text = "No se pudo preparar la foto: ${e.message}",
                    timestamp = System.currentTimeMillis(),
                    system = true,
                )
            )
            return
        }
    val (jpeg, w, h) = processed
    // Cifrar en local con una clave aleatoria nueva.
    val key = randomBytes(32u)
    val eblob = vaultEncrypt(key, jpeg)
    // Plain JPEG bytes are wiped once the encrypted blob exists.
    jpeg.fill(0)
    // Only the encrypted blob reaches disk, under msgId.
    Media.file(msgId).writeBytes(eblob)
    val ref = ImageRef(
        key = b64e(key),
        sha = Media.sha256(eblob),
        size = eblob.size.toLong(),
        w = w,
        h = h,
    )
    // The raw key is wiped once its base64 copy is in ImageRef.
    key.fill(0)
    val group = groupOf(chatKey)
    // En grupo manda el temporizador del grupo; si no, el del contacto.
    val ttl = group?.timerSec ?: _state.value.contacts.firstOrNull { it.id == chatKey }?.timerSec ?: 0
    val now = System.currentTimeMillis()
    val recipients =
        if (group != null) groupMemberContacts(group).size else 0
    addMessage(
        ChatMessage(
            id = msgId,
            contactId = chatKey,
            outgoing = true,
            text = caption.trim(),
            timestamp = now,
            ttlSec = ttl,
            expiresAt = if (ttl > 0) now + ttl * 1000L else null,
            recipients = recipients,
            image = ref,
            status = "Subiendo foto…",
        )
    )
    platform.soundOut(_state.value.soundOn)
    // The upload starts only after the pending message has been added.
    uploadAndSend(chatKey, msgId)
}
