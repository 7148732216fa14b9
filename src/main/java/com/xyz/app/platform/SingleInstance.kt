package com.xyz.app.platform

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Instancia única: un lock de archivo en [dir] impide que un segundo proceso arranque sobre
 * los mismos datos. El segundo lanzamiento pide al vivo que se muestre dejando un archivo de
 * petición que el vivo vigila con [watch].
 */
class SingleInstance(private val dir: File) {

    private val lockFile = File(dir, LOCK_NAME)
    private val showRequest = File(dir, "abrir.peticion")
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * Intenta tomar el lock. true = esta instancia ES el vivo (quedarse). false = ya hay una.
     */
    fun acquire(): Boolean {
        dir.mkdirs()
        val ch = RandomAccessFile(lockFile, "rw").channel
        // tryLock returns null when another process holds the lock. It throws when this JVM
        // already holds it. Both cases become false here.
        val got = runCatching { ch.tryLock() }.getOrNull()
        if (got == null) {
            // Closing the channel after a failed attempt leaves no open handle on the lock file.
            ch.close()
            return false
        }
        // Both fields keep the lock alive; closing the channel would release it.
        channel = ch
        lock = got
        // Una petición vieja no debe mostrar la ventana.
        showRequest.delete()
        return true
    }

    /** (lado segundo lanzamiento) Pide al vivo que se muestre. */
    fun requestShow() {
        runCatching { showRequest.writeText("1") }
    }

    /** (lado vivo) Peticiones de mostrar; recogerlas pone en marcha [watch]. */
    val showRequested: Flow<Unit> = channelFlow { watch { trySend(Unit) } }

    /** (lado vivo) Cada tanto mira la petición y la atiende. */
    suspend fun watch(onShow: () -> Unit) {
        while (true) {
            // A request is answered within about 700 ms, and a burst of writes between checks
            // yields a single onShow.
            if (showRequest.exists()) {
                showRequest.delete()
                onShow()
            }
            delay(700)
        }
    }

    /** Suelta el lock al salir. */
    fun release() {
        runCatching { lock?.release() }
        runCatching { channel?.close() }
    }

    companion object {
        const val LOCK_NAME = "instancia.lock"
    }
}
