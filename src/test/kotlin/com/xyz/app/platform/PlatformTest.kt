/*
 * Tests desktop platform pieces outside the repository: the single-instance lock, CrashGuard's
 * report and safe mode, PIN lockout, inactivity counting and auto-lock. Each test points
 * Xyz.platform at a DesktopPlatform on a fresh temporary directory. The lock tests also install a
 * global AppLock and an initialized Repository before setting a PIN. until polls every 20 ms and
 * fails after 10 s.
 */
package com.xyz.app.platform

import com.xyz.app.data.Repository
import com.xyz.app.security.AppLock
import com.xyz.app.security.UnlockResult
import java.awt.EventQueue
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlatformTest {
    @TempDir lateinit var dir: File

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test
    fun `un segundo lanzamiento sobre los mismos datos pide al primero que se muestre`() = runBlocking {
        // On the same directory the first acquire succeeds and the second fails. The loser's
        // requestShow must reach the holder's showRequested within 5 s.
        val first = SingleInstance(dir)
        assertTrue(first.acquire())
        val second = SingleInstance(dir)
        assertFalse(second.acquire())
        second.requestShow()
        withTimeout(5_000) { first.showRequested.first() }
        first.release()
        // Soltado el candado, otra instancia ya puede quedarse.
        assertTrue(SingleInstance(dir).acquire())
    }

    @Test
    fun `un fallo de la interfaz deja informe y modo seguro para el siguiente arranque`() {
        Xyz.platform = DesktopPlatform(dir)
        // Tells CrashGuard that the UI thread is the one whose name starts with the AWT event
        // queue prefix.
        val isUi = { t: Thread -> t.name.startsWith("AWT-EventQueue") }
        CrashGuard.install(isUi)
        // Clears any report and safe mode left over from earlier runs in this folder.
        CrashGuard.dismiss(); CrashGuard.leaveSafeMode()
        // Un fallo en segundo plano se registra, pero no enciende el modo seguro.
        Thread { error("fondo") }.apply { start(); join() }
        // A background crash is recorded in the report. After reinstalling, safeMode is still off.
        until { CrashGuard.report.value?.contains("fondo") == true }
        CrashGuard.install(isUi)
        assertFalse(CrashGuard.safeMode)

        // A crash on the UI thread must leave the arranque_seguro marker in filesDir.
        EventQueue.invokeLater { error("interfaz") }
        until { File(Xyz.platform.filesDir, "arranque_seguro").exists() }
        // Cada install encadena el manejador anterior: se espera a que el hilo de la interfaz acabe con todos.
        EventQueue.invokeAndWait { }
        // Siguiente arranque: informe a la vista y modo seguro hasta descartarlos.
        CrashGuard.install(isUi)
        // The next install finds the marker, so safeMode turns on and the report says the app
        // closed.
        assertTrue(CrashGuard.safeMode)
        assertTrue(CrashGuard.report.value!!.contains("la app se cerró"))
        // Dismissing and leaving safe mode clear both, as the following install shows.
        CrashGuard.dismiss(); CrashGuard.leaveSafeMode()
        CrashGuard.install(isUi)
        assertNull(CrashGuard.report.value)
        assertFalse(CrashGuard.safeMode)
    }

    @Test
    fun `los PIN erróneos cuentan y al quinto llega la espera`() = runBlocking {
        Xyz.platform = DesktopPlatform(dir)
        val lock = AppLock().also { Xyz.lock = it }
        Xyz.repo = Repository().also { it.init() }
        lock.setPin("1234")
        lock.lockNow()
        assertTrue(lock.locked.value)
        // Wrong PINs count down from 4 to 1 attempts left, and the fifth returns LockedOut(30).
        for (left in 4 downTo 1) assertEquals(UnlockResult.Wrong(left, null), lock.tryPin("0000"))
        assertEquals(UnlockResult.LockedOut(30), lock.tryPin("0000"))
        // Durante la espera ni el PIN bueno abre.
        assertTrue(lock.tryPin("1234") is UnlockResult.LockedOut)
        // During the lockout even the correct PIN is refused, and the lock stays closed.
        assertTrue(lock.locked.value)
    }

    @Test
    fun `la actividad tras poner a cero los contadores no cuenta como inactividad`() {
        Xyz.platform = DesktopPlatform(dir)
        val lock = AppLock()
        // Contadores a cero desde la primera actividad, hace 25 h; el usuario vuelve a estar activo.
        lock.update {
            // The counters are zeroed with the last tick 25 h ago on both clocks. tickBoot is the
            // current boot count, so the elapsed clock can be compared.
            it.copy(inactivityDays = 2, inactiveMs = 0L, inactivityWarned = false, tickBoot = Xyz.platform.bootCount(),
                lastTickWall = System.currentTimeMillis() - 25 * 3_600_000L,
                lastTickElapsed = Xyz.platform.elapsedRealtime() - 25 * 3_600_000L)
        }
        lock.markActive()
        lock.checkInactivity()
        // After markActive, checkInactivity must not add the 25 h gap: inactiveMs stays under a
        // minute and no warning is raised.
        assertTrue(lock.config.value.inactiveMs < 60_000)
        assertFalse(lock.config.value.inactivityWarned)
    }

    @Test
    fun `el bloqueo automático cierra la bóveda al volver tras el tiempo fuera`() = runBlocking {
        Xyz.platform = DesktopPlatform(dir)
        val lock = AppLock().also { Xyz.lock = it }
        Xyz.repo = Repository().also { it.init() }
        lock.setPin("1234")
        assertFalse(lock.locked.value)
        // With autoLockSeconds at 0, any time spent in the background is enough to lock.
        lock.update { it.copy(autoLockSeconds = 0) }
        lock.onBackground()
        lock.onForeground()
        // Going to background and back closes the vault, and the right PIN opens it again.
        assertTrue(lock.locked.value)
        assertEquals(UnlockResult.Ok, lock.tryPin("1234"))
        assertFalse(lock.locked.value)
    }
}
