package com.xyz.app.platform

/**
 * Log multiplataforma, con la misma firma que `android.util.Log`. Delega en [Platform.log];
 * si eso falla, emite `L/Tag: mensaje` a stderr. Tolerante: cualquier fallo al loguear no
 * debe tumbar la app.
 */
object Log {
    fun d(tag: String, msg: String) = out('D', tag, msg, null)
    fun i(tag: String, msg: String) = out('I', tag, msg, null)
    fun w(tag: String, msg: String, t: Throwable? = null) = out('W', tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = out('E', tag, msg, t)
    /**
     * Any Throwable from the platform logger falls back to stderr, so a call to d/i/w/e never
     * throws.
     */
    private fun out(level: Char, tag: String, msg: String, t: Throwable?) {
        try {
            Xyz.platform.log(level, tag, msg, t)
        } catch (_: Throwable) {
            System.err.println("$level/$tag: $msg")
            t?.printStackTrace()
        }
    }
}
