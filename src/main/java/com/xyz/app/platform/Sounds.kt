package com.xyz.app.platform

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent
import kotlin.math.log10

/**
 * Avisos sonoros cargados del classpath y cacheados en memoria. El clip
 * se libera solo al terminar (LineListener): un timbre por mensaje no puede dejar
 * una línea Java reservada para siempre. Siempre en segundo plano — con la salida
 * de audio colgada, dar el tono no puede congelar la ventana.
 */
internal object Sounds {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /** volume lineal; se convierte a decibelios para el control de ganancia. */
    fun play(resource: String, volume: Float) {
        // A daemon thread, so a clip still playing never keeps the JVM from exiting.
        Thread {
            runCatching {
                // Bytes are cached rather than a stream because each play needs a fresh one. A
                // missing resource throws, caches nothing and plays nothing.
                val bytes = cache.getOrPut(resource) {
                    Sounds::class.java.classLoader.getResourceAsStream(resource)!!
                        .use { it.readBytes() }
                }
                // The byte-array stream gives AudioSystem the mark/reset support it needs to
                // detect the format.
                val stream = AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes))
                val clip = AudioSystem.getClip()
                clip.open(stream)
                // Some lines have no master gain control; the sound then plays at its default
                // level.
                runCatching {
                    val gain = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                    // For example, 1.0 gives 0 dB and 0.5 about -6 dB. 0 gives negative infinity,
                    // which coerceIn clamps to the minimum.
                    val db = (20.0 * log10(volume.toDouble())).toFloat() // el control va en decibelios
                    gain.value = db.coerceIn(gain.minimum, gain.maximum)
                }
                // El clip vuelve al sistema al terminar, o se acumula uno por mensaje.
                clip.addLineListener { if (it.type == LineEvent.Type.STOP) clip.close() }
                clip.start()
            }
        }.apply { isDaemon = true }.start()
    }
}
