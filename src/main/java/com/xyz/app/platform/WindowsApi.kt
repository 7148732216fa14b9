package com.xyz.app.platform

import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.win32.W32APIOptions
import java.awt.Window
import java.io.File

/**
 * Windows-only OS primitives used by the desktop target: DPAPI protection of
 * data, a millisecond tick count, the registry boot id, the per-window
 * "exclude from screen capture" flag and the autostart entry. Every entry
 * degrades to a no-op/default off Windows, and the native lookups are wrapped
 * so a failure falls back to the default instead of throwing.
 */
object WindowsApi {
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")
    /**
     * Must match in protect and unprotect; changing it makes previously protected data unreadable.
     */
    private val ENTROPY = "XYZ://mensajeria-fragmentada".toByteArray()

    private val kernel32: Kernel32Ex? by lazy {
        if (!isWindows) null else runCatching {
            Native.load("kernel32", Kernel32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }
    private val user32: User32Ex? by lazy {
        if (!isWindows) null else runCatching {
            Native.load("user32", User32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }

    /**
     * Off Windows the bytes come back unchanged, so nothing is protected.
     */
    fun protect(data: ByteArray): ByteArray = if (isWindows) Crypt32Util.cryptProtectData(
        data,
        ENTROPY,
        WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
        "XYZ",
        null,
    ) else data

    /**
     * Not wrapped, so a failure to unprotect propagates to the caller.
     */
    fun unprotect(data: ByteArray): ByteArray = if (isWindows) Crypt32Util.cryptUnprotectData(
        data,
        ENTROPY,
        WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
        null,
    ) else data

    private val processStart = System.nanoTime()

    /** Milliseconds since boot, or since process start when kernel32 is unavailable. */
    fun tickCount(): Long {
        // The return inside runCatching exits tickCount. If the native call throws, the
        // process-relative fallback is used, which has a different origin.
        kernel32?.let { k -> runCatching { return k.GetTickCount64() } }
        // For example, 2_500_000_000 ns since start gives 2500 ms.
        return (System.nanoTime() - processStart) / 1_000_000
    }

    /** Windows BootId from the registry, or -1 when it can't be read. */
    fun bootId(): Int {
        if (!isWindows) return -1
        return runCatching {
            Advapi32Util.registryGetIntValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Memory Management\\PrefetchParameters",
                "BootId",
            )
        }.getOrDefault(-1)
    }

    /** Exclude this window from screen capture in screenshots/recordings. */
    fun excludeFromCapture(window: Window) {
        val u = user32 ?: return
        runCatching {
            // Any failure here, including a window with no native handle yet, is swallowed.
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            // If the system rejects the first affinity value, 0x1 is tried instead.
            if (!u.SetWindowDisplayAffinity(hwnd, 0x11)) {
                u.SetWindowDisplayAffinity(hwnd, 0x1) // WDA_MONITOR fallback
            }
        }
    }

    /**
     * Ruta del .exe para registrar autoarranque. jpackage la pasa como
     * jpackage.app-path en las apps empaquetadas; fuera de eso, el
     * APPDIR\app\resources de Compose apunta a ...\app\, y el ejecutable está
     * al lado de app\.
     */
    fun getAppExe(): String? {
        // A blank property is ignored.
        System.getProperty("jpackage.app-path")?.takeIf(String::isNotBlank)?.let { return it }
        val res = System.getProperty("compose.application.resources.dir") ?: return null
        // For example, ...\XYZ\app\resources becomes ...\XYZ\XYZ.exe.
        val exe = File(res).parentFile?.parentFile?.let { File(it, "XYZ.exe") }
        return exe?.takeIf(File::isFile)?.absolutePath
    }

    /**
     * False off Windows or when the registry can't be read.
     */
    fun autostartEnabled(): Boolean = isWindows && runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_NAME)
    }.getOrDefault(false)

    fun setAutostart(on: Boolean) {
        if (!isWindows) return
        if (on) {
            // Without a found executable, nothing is registered and no error is raised.
            val exe = getAppExe() ?: return
            // The path is quoted so spaces in it survive.
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_NAME,
                "\"$exe\" --bandeja",
            )
        } else if (autostartEnabled()) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_NAME)
        }
    }

    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val RUN_NAME = "XYZ"
}
