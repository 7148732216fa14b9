package com.xyz.channels

import kotlinx.coroutines.flow.StateFlow

/** Un canal por el que viajan fragmentos en ambos sentidos. */
interface ChannelAdapter {
    val id: String
    /** Mi dirección en este canal; vacía mientras no se conoce. */
    val myAddress: String
    val status: StateFlow<ChannelStatus>

    /** Escucha hasta que se cancela; cada fragmento recibido pasa a [onIncoming]. */
    suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit)

    suspend fun send(to: String, text: String)

    /** Dato que pide el canal al usuario (código, contraseña…); por defecto no se usa. */
    fun submitAuth(value: String) {}
}

/** Canal que puede borrar lo enviado. */
interface RetractableChannel {
    /** Envía y devuelve la referencia para [retract], o null si no hay. */
    suspend fun sendRetractable(to: String, text: String): String?
    suspend fun retract(ref: String)
}

/** El token de fragmento del núcleo dentro de un texto (carga en base64url). */
val FRAGMENT_REGEX = Regex("XYZ1\\.[A-Za-z0-9_-]+")
