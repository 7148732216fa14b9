package com.xyz.app.platform

import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Guarda el último fallo para poder mostrarlo en el siguiente arranque.
 *
 * Distingue dos casos:
 *  - Lo del hilo de la INTERFAZ: se guarda, se enciende el modo seguro para el
 *    siguiente arranque y se deja que la app se cierre.
 *  - Lo del segundo plano: se registra y la app sigue abierta.
 *
 * El detalle del fallo va a un archivo seguro aparte ("ultimo_error").
 */
object CrashGuard {

    private const val TAG = "XYZ"

    private val record get() = Xyz.platform.secureFile("ultimo_error")
    private val safeFlag get() = File(Xyz.platform.filesDir, "arranque_seguro")

    /** El último fallo guardado, si lo hay. */
    private val _report = MutableStateFlow<String?>(null)
    val report: StateFlow<String?> = _report.asStateFlow()

    private val _safe = MutableStateFlow(false)
    val safeModeFlow: StateFlow<Boolean> = _safe.asStateFlow()
    val safeMode get() = _safe.value

    fun install(isUiThread: (Thread) -> Boolean) {
        // The flag written by a fatal crash in the previous run decides safe mode now; if it can't
        // be read, safe mode stays off.
        _safe.value = runCatching { safeFlag.exists() }.getOrDefault(false)
        _report.value = runCatching { record.read()?.decodeToString() }.getOrNull()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (isUiThread(t)) {
                save(t, e, fatal = true)
                // Passing to the previous handler keeps the platform's normal crash-and-close
                // behaviour after the report is saved.
                if (previous != null) previous.uncaughtException(t, e) else throw e
            } else {
                // Fuera del hilo de la interfaz: la app sigue.
                background(t, e)
            }
        }
    }

    /**
     * Un fallo FUERA del hilo de la interfaz: se registra y la app sigue abierta.
     * También lo usan las corrutinas (vía [coroutineHandler]).
     */
    private fun background(t: Thread, e: Throwable) {
        Log.e(TAG, "Fallo en segundo plano (hilo ${t.name}); la app sigue abierta", e)
        save(t, e, fatal = false)
    }

    /** Para CoroutineScope: [install] solo cubre hilos, no corrutinas escapadas. */
    val coroutineHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            background(Thread.currentThread(), exception)
        }

    private fun save(t: Thread, e: Throwable, fatal: Boolean) {
        // A failure while saving must not escape, or the fatal path would never reach the previous
        // handler.
        runCatching {
            val text = describe(t, e, fatal)
            record.write(text.encodeToByteArray())
            _report.value = text
            // Solo un fallo que cierra la app enciende el modo seguro.
            if (fatal) safeFlag.writeText("1")
        }
    }

    private fun describe(t: Thread, e: Throwable, fatal: Boolean): String = buildString {
        append("XYZ ").append(Xyz.platform.appVersion)
        append(" · ").append(Xyz.platform.os).append('\n'); append(LocalDateTime.now().withNano(0))
        append(" · hilo ").append(t.name)
        append(if (fatal) " · la app se cerró" else " · la app siguió abierta").append('\n')
        var cur: Throwable? = e
        var depth = 0
        // The chain is capped at 6 throwables, so at most 40 + 5 × 15 = 115 stack frames are
        // written.
        while (cur != null && depth < 6) {
            if (depth > 0) append("Causado por: ")
            // The message is cut to 300 characters.
            append(cur::class.java.name); cur.message?.let { append(": ").append(it.take(300)) }
            append('\n')
            cur.stackTrace.take(if (depth == 0) 40 else 15).forEach { append("    at ").append(it).append('\n') }
            // This only stops a throwable that is its own cause; longer cycles are cut off by the
            // depth limit.
            cur = cur.cause?.takeIf { it !== cur }; depth++
        }
    }

    /** Borra el registro del último fallo y quita el aviso. */
    fun dismiss() { runCatching { record.delete() }; _report.value = null }

    /** Sale del modo seguro y borra su marca. */
    fun leaveSafeMode() { _safe.value = false; runCatching { safeFlag.delete() } }

    /** Borra la marca de modo seguro sin salir de él en esta sesión. */
    fun stayStoppedThisTime() { runCatching { safeFlag.delete() } }
}
