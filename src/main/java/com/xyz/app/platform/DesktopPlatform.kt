/*
 * Implements the platform contract for Windows desktop. Secure files are AES-encrypted with a
 * 32-byte master key that is loaded lazily and kept on disk in the form produced by
 * WindowsApi.protect. Logs go to stderr, and also to a file when captures are allowed.
 * Notifications are grouped per chat and sent through the tray, so nothing is shown while tray is
 * null. The window setter feeds onWindowState, which passes focus to the repository and shown or
 * hidden transitions to the lock. Biometrics, hiding the icon, Telegram and XMPP preparation have
 * no desktop counterpart and return null, false or nothing.
 */
package com.xyz.app.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.xyz.app.data.AppState
import com.xyz.app.data.Media
import com.xyz.app.data.Repository
import com.xyz.app.ui.DesktopWindow
import com.xyz.channels.ChannelAdapter
import java.awt.Frame
import java.io.File
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlin.system.exitProcess

/**
 * Plataforma de escritorio Windows.
 */
class DesktopPlatform(private val dataDir: File) : Platform {

    override val os = "windows"

    /** Clave maestra, guardada protegida con DPAPI (ver loadMasterKey). */
    private val masterKey: ByteArray by lazy { loadMasterKey() }

    /**
     * If the key file exists, its contents are unprotected and returned. Otherwise a new random
     * key is written to a temp file, renamed into place and returned, so a crash mid-write never
     * leaves a partial key file.
     */
    private fun loadMasterKey(): ByteArray {
        val f = File(dataDir, "clave.dpapi")
        if (f.exists()) return WindowsApi.unprotect(f.readBytes())
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val tmp = File(dataDir, "clave.dpapi.tmp")
        tmp.writeBytes(WindowsApi.protect(key))
        // File.renameTo is platform-dependent and may fail when the target already exists, so the
        // target is deleted and the rename retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        return key
    }

    /**
     * The lambda defers reading masterKey until DpapiFile actually reads or writes, so creating a
     * SecureFile never touches the key file.
     */
    override fun secureFile(name: String): SecureFile = DpapiFile(File(filesDir, name)) { masterKey }

    override fun log(level: Char, tag: String, msg: String, t: Throwable?) {
        // A throwable adds only its simple class name and message, never a stack trace.
        val line = "${LocalDateTime.now()} $level/$tag: $msg" +
            (t?.let { " · ${it.javaClass.simpleName}: ${it.message}" } ?: "")
        System.err.println(line)
        // El fichero de registro sólo se escribe con -Dxyz.capturas=true.
        if (allowCapture) runCatching { logFile.appendText(line + "\n") }
    }
    private val logFile: File by lazy { File(dataDir, "registro.txt") }

    override val canHideIcon = false
    override val telegramAvailable = false

    override val appVersion: String = System.getProperty("xyz.version") ?: "?"
    /**
     * mkdirs runs on every access, so callers always get an existing directory.
     */
    override val filesDir: File get() = File(dataDir, "datos").apply { mkdirs() }

    private var wasShown = false

    /** Mensajes pendientes por conversación, para agrupar y ocultar remitentes. */
    private val counts = ConcurrentHashMap<String, Int>()

    override fun notifyMessage(
        chatKey: String, title: String, sound: Boolean, vibrate: Boolean,
    ) {
        // merge returns the new per-chat count. For example, after two messages from A and one
        // from B, n is 2 for A and total is 3.
        val n = counts.merge(chatKey, 1, Int::plus) ?: 1
        // If the config cannot be read, the sender is hidden by default.
        val hide = runCatching { Xyz.lock.config.value.hideSender }.getOrDefault(true)
        val total = counts.values.sum()
        // When hidden, the chat key is not recorded, so the last notification cannot be traced
        // back to a conversation.
        lastNotifiedChat = if (hide) null else chatKey
        val notification = if (hide) Notification(
            "XYZ", if (total <= 1) "Nuevo mensaje" else "$total mensajes nuevos",
        ) else Notification(
            title, if (n == 1) "Nuevo mensaje" else "$n mensajes nuevos",
        )
        tray?.sendNotification(notification)
    }

    override fun clearChatNotification(chatKey: String) { counts.remove(chatKey) }

    override fun inactivityWarning() {
        tray?.sendNotification(
            Notification(
                "XYZ se borrará pronto",
                "Ábrela en las próximas 24 h o se borrará todo por inactividad.",
                Notification.Type.Warning,
            ),
        )
    }

    fun onWindowState(shown: Boolean, focused: Boolean) {
        runCatching { Xyz.repo.setAppVisible(focused) }
        // The lock hears only transitions, while focus is forwarded on every call.
        if (shown != wasShown) {
            wasShown = shown
            runCatching { if (shown) Xyz.lock.onForeground() else Xyz.lock.onBackground() }
        }
    }

    /** Abre el chat con ese remitente y lleva la ventana al frente. */
    @Volatile var onOpenChat: ((String) -> Unit)? = null
    /** Remitente del último aviso enviado. */
    @Volatile var lastNotifiedChat: String? = null

    // Bandeja del sistema usada para los avisos nativos.
    @Volatile var tray: TrayState? = null

    /** Ventana principal: cada cambio de estado llega al lock, al repo y a DesktopWindow. */
    @Volatile var window: Frame? = null
        set(w) {
            field = w
            DesktopWindow.current = w
            if (w == null) return
            // Sin -Dxyz.capturas=true la ventana no sale en capturas de pantalla.
            if (!allowCapture) WindowsApi.excludeFromCapture(w)
            // A window that is minimised counts as not shown, so setting it calls the lock's
            // onBackground, provided it had been shown before.
            onWindowState(w.isShowing && (w.extendedState and Frame.ICONIFIED) == 0, w.isFocused)
        }

    override fun soundIn(sound: Boolean, vibrate: Boolean) {
        if (sound) Sounds.play("sound/xyz_msg.wav", 0.8f)
    }

    override fun soundOut(sound: Boolean) {
        if (sound) Sounds.play("sound/xyz_send.wav", 0.5f)
    }

    override fun compressPhoto(photo: PickedPhoto): Triple<ByteArray, Int, Int> {
        val f = (photo as FilePhoto).file
        if (!f.isFile) error("no se pudo abrir la foto")
        // The file may be at most 80 MiB (83,886,080 bytes) before it is read into memory.
        if (f.length() > 83886080L) error("la foto es demasiado grande")
        val raw = f.readBytes()
        val img = Images.read(raw) ?: error("no es una imagen")
        val oriented = Images.orient(Images.scaleDown(img, Media.MAX_SIDE), Images.exifOrientation(raw))
        var quality = 0.82f
        var jpeg: ByteArray
        // The image is re-encoded at lower quality in steps of 0.12 from 0.82 until it fits in
        // 1,500,000 bytes or the quality drops below 0.46. The last encoding is returned even if
        // it is still larger.
        do {
            jpeg = Images.jpeg(oriented, quality)
            quality -= 0.12f
        } while (jpeg.size > 1500000 && quality >= 0.46f)
        return Triple(jpeg, oriented.width, oriented.height)
    }

    /**
     * Unlike compressPhoto, a preview returns null for undecodable data instead of throwing, and
     * it has no size limit.
     */
    override fun previewPhoto(photo: PickedPhoto, maxSide: Int): ImageBitmap? {
        val raw = (photo as FilePhoto).file.readBytes()
        val img = Images.read(raw) ?: return null
        return Images.orient(Images.scaleDown(img, maxSide), Images.exifOrientation(raw)).toComposeImageBitmap()
    }

    override fun decodeImage(bytes: ByteArray, maxSide: Int): ImageBitmap? {
        val img = Images.read(bytes) ?: return null
        return Images.scaleDown(img, maxSide).toComposeImageBitmap()
    }

    override fun elapsedRealtime(): Long = WindowsApi.tickCount()
    override fun bootCount(): Int = WindowsApi.bootId()

    override fun clearCaches() { File(dataDir, "tmp").deleteRecursively() }

    override fun wipeAll(hideIcon: Boolean) {
        // Desactiva el autoarranque, sobreescribe y borra los datos, y cierra la app.
        runCatching { WindowsApi.setAutostart(false) }
        dataDir.listFiles()?.forEach {
            if (it.name == SingleInstance.LOCK_NAME) return@forEach     // el candado de instancia se conserva
            // Each file has at most its first 1 MiB (1 shl 20 bytes) zeroed before deletion.
            // Failed overwrites are ignored, and directories are deleted without being
            // overwritten.
            if (it.isFile) runCatching { it.writeBytes(ByteArray(it.length().toInt().coerceAtMost(1 shl 20))) }
            it.deleteRecursively()
        }
        // The process ends here, so wipeAll never returns.
        exitProcess(0)
    }

    override fun biometricKey(create: Boolean): SecretKey? = null
    override fun isKeyInvalidated(e: Exception) = false
    override fun deleteBiometricKey() {}

    override fun prepareXmpp() {}

    override fun telegramAdapter(st: AppState, repo: Repository): ChannelAdapter? = null

    companion object {
        /**
         * This is read once when the class loads. It gates the log file, the capture exclusion and
         * the alternate data directory.
         */
        val allowCapture = System.getProperty("xyz.capturas") == "true"

        fun dataDir(): File {
            val base = System.getenv("LOCALAPPDATA")?.let { File(it) }
                ?: File(System.getProperty("user.home"), ".xyz")
            val alt = System.getProperty("xyz.datos")
            // With LOCALAPPDATA set, captures allowed and xyz.datos=test, the directory is
            // LOCALAPPDATA/XYZ-test. Otherwise it is base/XYZ, and base falls back to ~/.xyz.
            val dir = if (allowCapture && !alt.isNullOrBlank())
                File(base, "XYZ-$alt") else File(base, "XYZ")
            dir.mkdirs()
            return dir
        }
    }
}
