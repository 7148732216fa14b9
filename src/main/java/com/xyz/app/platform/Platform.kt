package com.xyz.app.platform

import androidx.compose.ui.graphics.ImageBitmap

import com.xyz.app.data.AppState
import com.xyz.app.data.Repository
import com.xyz.channels.ChannelAdapter

import java.io.File

import javax.crypto.SecretKey

/**
 * Servicios específicos de SO que necesita el código común. Cada plataforma la implementa y
 * el código común la usa vía `Xyz.platform`.
 */
interface Platform {
    // Identidad de la app.
    val os: String
    val appVersion: String

    // Ruta base de los datos del usuario.
    val filesDir: File

    // Secretos del usuario guardados cifrados con el almacén del SO.
    fun secureFile(name: String): SecureFile

    // Log multiplataforma.
    fun log(level: Char, tag: String, msg: String, t: Throwable?)

    // Notificaciones y sonido.
    fun notifyMessage(chatKey: String, title: String, sound: Boolean, vibrate: Boolean)
    /**
     * Takes the same chatKey as notifyMessage for that chat.
     */
    fun clearChatNotification(chatKey: String)
    fun inactivityWarning()
    /**
     * Only the incoming cue can vibrate; soundOut has no vibrate flag.
     */
    fun soundIn(sound: Boolean, vibrate: Boolean)
    fun soundOut(sound: Boolean)

    // Compresión de la foto elegida. El llamador solo tiene la `PickedPhoto` opaca (solo sabe
    // label), así que esto delega la lectura y compresión en la plataforma.
    // Devuelve (bytes comprimidos, ancho, alto).
    fun compressPhoto(photo: PickedPhoto): Triple<ByteArray, Int, Int>

    // Decodificar bytes de una imagen a `ImageBitmap` multiplataforma, con `maxSide` como lado
    // máximo en px. Devuelve null si los bytes no son una imagen decodificable.
    fun decodeImage(bytes: ByteArray, maxSide: Int): ImageBitmap?

    // Preview liviano de una foto elegida. `maxSide` es el lado máximo en px.
    fun previewPhoto(photo: PickedPhoto, maxSide: Int): ImageBitmap?

    // Milisegundos desde arranque con un reloj monótono de 64 bits.
    fun elapsedRealtime(): Long

    // Contador de arranques del sistema.
    fun bootCount(): Int

    // Borra de disco los caches de la app.
    fun clearCaches()

    // Destruye los datos de la app de forma irrecuperable. [hideIcon] la quita además del
    // lanzador del usuario.
    fun wipeAll(hideIcon: Boolean)

    // Si la plataforma puede ocultar el icono.
    val canHideIcon: Boolean

    // --- Biometría ---
    // Clave ligada a biometría; null si no está disponible.
    fun biometricKey(create: Boolean): SecretKey?
    fun isKeyInvalidated(e: Exception): Boolean
    fun deleteBiometricKey()

    // --- XMPP ---
    fun prepareXmpp()

    // --- Telegram ---
    // Si el adaptador de Telegram está disponible en esta plataforma.
    val telegramAvailable: Boolean

    // Crea el ChannelAdapter de Telegram para la plataforma, o null.
    fun telegramAdapter(st: AppState, repo: Repository): ChannelAdapter?
}
