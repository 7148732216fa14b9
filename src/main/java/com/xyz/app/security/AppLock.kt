package com.xyz.app.security

import com.xyz.app.platform.Xyz
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import uniffi.xyz_ffi.randomBytes
import uniffi.xyz_ffi.sealKeypair
import uniffi.xyz_ffi.vaultDecrypt
import uniffi.xyz_ffi.vaultDeriveKey
import uniffi.xyz_ffi.vaultEncrypt

/**
 * Bloqueo por PIN / biometría + intentos fallidos con bloqueo progresivo
 * + borrado tras inactividad + borrado tras máx. intentos + PIN de pánico
 * + re-bloqueo al volver de segundo plano.
 *
 * Anti-fuerza-bruta:
 *  - El contador de fallos persiste en disco.
 *  - La expiración del bloqueo se marca con dos relojes: el de pared (cruza
 *    reinicios) y elapsedRealtime acompañado de un contador de arranque.
 *
 * Modelo de cifrado del vault:
 *  - `vaultKey` (32 bytes aleatorios) nunca se guarda en claro: la envuelve
 *    una clave derivada del PIN y, si está activa, la clave biométrica de la
 *    plataforma.
 *  - Par de sellado: la clave pública va en claro y la privada envuelta con
 *    `vaultKey`.
 */
class AppLock {
    private val platform get() = Xyz.platform

    private val store = platform.secureFile("lock.bin")
    private val json = Json {
        ignoreUnknownKeys = true; encodeDefaults = true
    }

    /**
     * A missing file or one that fails to read or decode yields a default LockConfig.
     */
    private val _config = MutableStateFlow(load())
    val config: StateFlow<LockConfig> = _config

    /**
     * When the lock is enabled the app starts locked, before any PIN or biometric check.
     */
    private val _locked = MutableStateFlow(_config.value.enabled)
    val locked: StateFlow<Boolean> = _locked

    // entrada en segundo plano (elapsedRealtime de la plataforma)
    private var backgroundSince = 0L

    // Clave del vault (solo en memoria).
    @Volatile
    internal var vaultKey: ByteArray? = null
    @Volatile
    private var graceUntil = 0L

    private val repo get() = Xyz.repo

    private fun closeVault() {
        repo.vaultClosed()
        vaultKey?.fill(0)
        vaultKey = null
        runCatching { platform.clearCaches() }
    }

    /** Guarda la vaultKey, entrega una copia al repo, marca actividad y
     *  desbloquea. */
    private suspend fun opened(vk: ByteArray) {
        vaultKey = vk
        // The repo gets its own copy, so zeroing vaultKey in closeVault does not touch the bytes
        // the repo holds.
        repo.vaultOpened(vk.copyOf())
        markActive()
        _locked.value = false
    }

    /** Genera (si falta) la vaultKey y la envuelve con el PIN. Devuelve la
     *  config nueva y la clave. */
    private fun buildVault(c: LockConfig, pin: String): Pair<LockConfig, ByteArray> {
        // Reusing the in-memory key keeps existing vault data readable when only the PIN wrapping
        // changes.
        val vk = vaultKey ?: randomBytes(32u)
        val salt = randomBytes(16u)
        val wk = vaultDeriveKey(pin, salt)
        var nc = c.copy(
            vaultSalt = b64(salt),
            vaultWrapped = b64(vaultEncrypt(wk, vk))
        )
        // Par de sellado: solo se crea si aún no hay clave pública o no hay
        // vaultKey en memoria; la biometría guardada deja de valer.
        if (nc.sealPk.isBlank() || vaultKey == null) {
            val skp = sealKeypair()
            nc = nc.copy(
                bioWrapped = "",
                bioIv = "",
                biometric = false,
                sealPk = b64(skp.publicKey),
                sealSkEnc = b64(vaultEncrypt(vk, skp.secretKey))
            )
        }
        // Only the PIN-derived wrapping key is zeroed; vk is returned to the caller.
        wk.fill(0)
        return nc to vk
    }

    private fun load(): LockConfig = runCatching {
        store.read()?.let { json.decodeFromString(LockConfig.serializer(), it.decodeToString()) }
    }.getOrNull() ?: LockConfig()

    @Synchronized
    private fun save(c: LockConfig) {
        // The config is published only after the write returns, so a failed write leaves the
        // in-memory state unchanged.
        store.write(json.encodeToString(LockConfig.serializer(), c).encodeToByteArray()); _config.value =
            c
    }

    /** Permite salir a otra app sin que el regreso re-bloquee durante los
     *  próximos 2 min. No abre nada; solo evita exigir el PIN al volver. */
    fun allowExternalBriefly() {
        graceUntil = platform.elapsedRealtime() + 2 * 60_000L
    }

    /** Recuerda cuándo pasó a segundo plano (para el auto-bloqueo). */
    fun onBackground() {
        backgroundSince = platform.elapsedRealtime()
    }

    /** Al volver de segundo plano: bloquea solo si el tiempo fuera supera el
     *  auto-bloqueo y no hay un permiso de salida (grace) vigente. */
    fun onForeground() {
        val c = _config.value
        if (!c.enabled) {
            markActive(); return
        }
        // Zero means no onBackground since the last return, so the locked state is left as it is.
        if (backgroundSince == 0L) return
        val now = platform.elapsedRealtime()
        // Whole seconds, truncated: 59,900 ms away counts as 59 s.
        val away = (now - backgroundSince) / 1000
        val grace = now <= graceUntil
        // The grace period is used up by a single return, whether it applied or not.
        graceUntil = 0L
        if (!grace && away >= c.autoLockSeconds) {
            _locked.value = true; closeVault()
        } else markActive()
        backgroundSince = 0L
    }

    /**
     * Bloquea ya y cierra el vault (no borra datos).
     */
    fun lockNow() {
        if (_config.value.enabled) {
            _locked.value = true; closeVault()
        }
    }

    private fun bootCount(): Int = runCatching { platform.bootCount() }.getOrDefault(-1)

    /** Segundos restantes de bloqueo (0 = libre). Usa el reloj elapsed si es
     *  el mismo arranque.
     */
    fun lockoutRemaining(): Long {
        val c = _config.value
        val wall = System.currentTimeMillis()
        // Elapsed time restarts on reboot, so it is only comparable within the same boot; -1 means
        // the boot count is unknown.
        val sameBoot = c.bootCount != -1 && c.bootCount == bootCount()
        val remainingMs = if (sameBoot) c.lockUntilElapsed - platform.elapsedRealtime()
        else c.lockUntilWall - wall
        // Rounds up, so 30,001 ms left reports 31 s and any positive remainder is at least 1 s.
        return if (remainingMs <= 0) 0L else (remainingMs + 999) / 1000
    }

    // Bloqueo entre intentos: 1-4 fallos sin espera; 5 → 30 s, 6 → 60 s,
    // 7 → 5 min, 8 → 15 min, después 1 h.
    private fun lockoutFor(failures: Int) = when {
        failures < 5 -> 0L; failures == 5 -> 30L; failures == 6 -> 60L; failures == 7 -> 5 * 60L
        failures == 8 -> 15 * 60L; else -> 60 * 60L
    }

    /** Intenta desbloquear. Si aún no hay `vaultKey` envuelta, la envuelve con
     *  el PIN; si no, la DESENVUELVE del blob guardado. */
    suspend fun tryPin(pin: String): UnlockResult = withContext(Dispatchers.Default) {
        val c = _config.value
        if (!c.enabled) {
            _locked.value = false; return@withContext UnlockResult.Ok
        }
        val remaining = lockoutRemaining()
        // No hash is computed during a lockout, so the panic PIN is not checked either.
        if (remaining > 0) return@withContext UnlockResult.LockedOut(remaining)

        // PIN de pánico → borrado. Misma comparación en tiempo constante que
        // el PIN.
        if (c.panicHash.isNotBlank() && constantTimeEquals(hash(pin, c), c.panicHash)) {
            wipe(); return@withContext UnlockResult.Wiped
        }

        if (constantTimeEquals(hash(pin, c), c.pinHash)) {
            var nc = _config.value.copy(failures = 0, lockUntilWall = 0L, lockUntilElapsed = 0L)
            val vk = if (nc.vaultWrapped.isNotBlank()) {
                // The stored salt rebuilds the same wrapping key, which is zeroed right after
                // decryption.
                vaultDeriveKey(pin, unb64(nc.vaultSalt))
                    .let { w -> vaultDecrypt(w, unb64(nc.vaultWrapped)).also { w.fill(0) } }
            } else {
                // Aún no hay vaultKey envuelta: la crea (si falta) y la envuelve.
                val (n, v) = buildVault(nc, pin)
                nc = n; v
            }
            // The config is saved before the vault is opened.
            save(nc)
            opened(vk)
            UnlockResult.Ok
        } else synchronized(this) {
            // Read again after the slow hash, so a save made meanwhile (another attempt, activity)
            // is not overwritten with the old snapshot.
            val c = _config.value
            val failures = c.failures + 1
            // wipeAfter 0 disables wiping; with wipeAfter 10, the 10th consecutive failure wipes
            // before anything is saved.
            if (c.wipeAfter > 0 && failures >= c.wipeAfter) {
                wipe(); return@withContext UnlockResult.Wiped
            }
            val delay = lockoutFor(failures)
            save(
                c.copy(
                    failures = failures,
                    lockUntilWall = System.currentTimeMillis() + delay * 1000,
                    lockUntilElapsed = platform.elapsedRealtime() + delay * 1000,
                    bootCount = bootCount()
                )
            )
            // With wipeAfter 10 and 3 failures, 7 attempts remain before the wipe.
            val left = if (c.wipeAfter > 0) c.wipeAfter - failures else null
            // Free attempts left before delays begin: after 3 failures this is 2.
            if (delay > 0) UnlockResult.LockedOut(delay) else UnlockResult.Wrong(
                (FREE_ATTEMPTS - failures).coerceAtLeast(0),
                left
            )
        }
    }

    // ---------- biometría ----------

    // Clave de la plataforma para la biometría.
    private fun bioKey(create: Boolean) = platform.biometricKey(create)

    /** Cipher para CIFRAR la vaultKey con la clave biométrica (null si falla).
     *  Después se pasa a [enableBiometric]. */
    fun bioEncryptCipher(): javax.crypto.Cipher? = runCatching {
        // On ENCRYPT_MODE init the provider picks the GCM IV, and enableBiometric reads it from
        // cipher.iv.
        javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                javax.crypto.Cipher.ENCRYPT_MODE,
                bioKey(true)
            )
        }
    }.getOrNull()

    /** Guarda la vaultKey cifrada y activa el uso de la huella. Requiere sesión
     *  desbloqueada (la vaultKey en memoria para CIFRAR). */
    fun enableBiometric(cipher: javax.crypto.Cipher): Boolean {
        val vk = vaultKey ?: return false
        val blob = runCatching { cipher.doFinal(vk) }.getOrNull() ?: return false
        save(
            _config.value.copy(
                biometric = true,
                bioWrapped = b64(blob),
                bioIv = b64(cipher.iv)
            )
        )
        return true
    }

    /** Apaga la biometría y borra la clave biométrica. */
    fun disableBiometric() {
        save(_config.value.copy(biometric = false, bioWrapped = "", bioIv = ""))
        runCatching { platform.deleteBiometricKey() }
    }

    /** Cipher para DESCIFRAR la vaultKey guardada (al confirmar la huella).
     *  null si no hay wrap guardado o hay bloqueo. Si la clave quedó
     *  invalidada, se desactiva la biometría. */
    fun bioDecryptCipher(): javax.crypto.Cipher? {
        val c = _config.value
        // Refusing during a lockout keeps biometric from getting around the PIN delay.
        if (!c.biometric || c.bioWrapped.isBlank() || lockoutRemaining() > 0) return null
        return try {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            val key = bioKey(false) ?: return null
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                key,
                javax.crypto.spec.GCMParameterSpec(128, unb64(c.bioIv))
            )
            cipher
        } catch (e: Exception) {
            // A key the platform reports as invalidated can never decrypt the blob, so biometric
            // is turned off; other errors leave it enabled.
            if (platform.isKeyInvalidated(e)) disableBiometric()
            null
        }
    }

    /** Tras confirmar la huella (con el cipher de arriba): descifra la vaultKey
     *  guardada y desbloquea SIN tocar el PIN. false si no se pudo descifrar. */
    suspend fun unlockWithBiometric(cipher: javax.crypto.Cipher): Boolean {
        val c = _config.value
        if (!c.biometric || lockoutRemaining() > 0) return false
        // GCM authentication fails on a wrong key or an altered blob; then nothing is saved.
        val vk = runCatching { cipher.doFinal(unb64(c.bioWrapped)) }.getOrNull()
            ?: return false
        // A biometric unlock also clears the failure count and both lockout clocks.
        save(c.copy(failures = 0, lockUntilWall = 0L, lockUntilElapsed = 0L))
        opened(vk)
        return true
    }

    /** Verificación PURA (no toca contadores): compara el PIN con el hash
     *  guardado en tiempo constante. true si el lock está desactivado. */
    suspend fun verify(pin: String): Boolean = withContext(Dispatchers.Default) {
        val c = _config.value
        // When the lock is disabled, any PIN passes.
        !c.enabled || constantTimeEquals(hash(pin, c), c.pinHash)
    }

    /** PIN de 4-12 cifras, sal nueva. Si aún no hay `vaultKey` en memoria
     *  (primera vez al activar el lock) la crea antes de envolverla. */
    suspend fun setPin(newPin: String): Unit = withContext(Dispatchers.Default) {
        require(newPin.length in 4..12 && newPin.all { it.isDigit() }) {
            "El PIN debe tener de 4 a 12 cifras"
        }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val base = _config.value.copy(
            salt = salt.toHex(), iterations = ITERATIONS,
            pinLength = newPin.length, panicHash = "",          // un PIN nuevo anula el de pánico previo
            failures = 0, lockUntilWall = 0L, lockUntilElapsed = 0L
        )
        // Sin par de sellado o sin vaultKey en memoria: buildVault crea el par
        // y el vault se abre con la clave nueva.
        val fresh = base.sealPk.isBlank() || vaultKey == null
        // The hash uses base, so it is computed with the new salt and iteration count.
        val (nc, vk) = buildVault(base.copy(pinHash = hash(newPin, base)), newPin)
        save(nc)
        // When not fresh, vk is the same array already in vaultKey, so the open vault is kept as
        // it is.
        if (fresh) opened(vk) else vaultKey = vk
    }

    /** PIN de pánico, o null para quitarlo. Distinto del PIN, 4-12 cifras. */
    suspend fun setPanicPin(pin: String?) = withContext(Dispatchers.Default) {
        val c = _config.value
        if (pin.isNullOrBlank()) {
            save(c.copy(panicHash = "")); return@withContext
        }
        require(pin.length in 4..12 && pin.all { it.isDigit() }) { "El PIN debe tener de 4 a 12 cifras" }
        // Compared using the current salt, the same one the panic hash will be stored with.
        require(!constantTimeEquals(hash(pin, c), c.pinHash)) {
            "El PIN de pánico no puede ser igual que el PIN"
        }
        save(c.copy(panicHash = hash(pin, c)))
    }

    /** Desactiva el lock y quita el vault. */
    fun disable() {
        val c = _config.value
        // Only these three settings survive; the PIN, panic hash, wrapped keys, seal pair and
        // biometric data return to defaults.
        save(
            LockConfig(
                hideSender = c.hideSender,
                hideIconOnWipe = c.hideIconOnWipe,
                inactivityDays = c.inactivityDays
            )
        )
        runCatching { platform.deleteBiometricKey() }
        vaultKey = null
        repo.vaultRemoved()
        _locked.value = false
    }

    /** Re-anota los relojes de inactividad y pone a cero el contador. */
    fun markActive() {
        val c = _config.value
        // inactivityDays 0 turns inactivity tracking off.
        if (c.inactivityDays == 0) return
        // Skips the disk write when the counters are already reset for this boot; the clocks still
        // move to now in memory and reach disk with the next save.
        if (c.inactiveMs == 0L && !c.inactivityWarned && c.tickBoot == bootCount()) {
            _config.value = c.copy(lastTickElapsed = platform.elapsedRealtime(), lastTickWall = System.currentTimeMillis())
            return
        }
        save(
            c.copy(
                inactiveMs = 0L, lastTickElapsed = platform.elapsedRealtime(),
                lastTickWall = System.currentTimeMillis(),
                tickBoot = bootCount(), inactivityWarned = false
            )
        )
    }

    /**
     * Vigila la inactividad. Acumula el inactivo desde `markActive`: reloj
     * elapsed cuando es el mismo arranque, reloj de pared delta clampado si
     * reinició.
     */
    fun checkInactivity() {
        val c = _config.value
        if (c.inactivityDays == 0) return
        val nowE = platform.elapsedRealtime()
        val nowW = System.currentTimeMillis()
        val boot = bootCount()

        val delta = when {
            // With no recorded tick yet, no time is counted.
            c.lastTickWall == 0L -> 0L
            // Within one boot the elapsed clock is used, so wall-clock changes have no effect.
            boot != -1 && boot == c.tickBoot -> nowE - c.lastTickElapsed
            else -> (nowW - c.lastTickWall).coerceAtLeast(0L)
        }
        val inactive = c.inactiveMs + delta.coerceAtLeast(0L)

        // For example, 30 days gives 2,592,000,000 ms; the multiply is done in Long.
        val limitMs = c.inactivityDays * 86_400_000L
        if (inactive >= limitMs) {
            wipe(); return
        }

        var nc = c.copy(inactiveMs = inactive, lastTickElapsed = nowE, lastTickWall = nowW, tickBoot = boot)
        // aviso ~24 h antes del borrado (una sola vez)
        if (!c.inactivityWarned && limitMs - inactive <= 86_400_000L) {
            // A failing warning is ignored, but the flag is still set.
            runCatching { platform.inactivityWarning() }
            nc = nc.copy(inactivityWarned = true)
        }
        save(nc)
    }

    /** Actualizaciones livianas (toggles) sin cambiar el PIN. */
    fun update(f: (LockConfig) -> LockConfig) =
        save(f(_config.value))

    /**
     * Borrado total mediante Platform.wipeAll(). Si `hide`, la plataforma
     * oculta su ícono, si es que puede.
     */
    fun wipe() {
        val hide = _config.value.hideIconOnWipe && platform.canHideIcon
        platform.wipeAll(hide)
    }

    // ---- PBKDF2 ----

    private fun hash(pin: String, c: LockConfig): String {
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec =
            PBEKeySpec(pin.toCharArray(), c.salt.fromHex(), c.iterations, 256)
        return skf.generateSecret(spec).encoded.toHex()
    }

    /**
     * MessageDigest.isEqual does not return early at the first differing byte.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean =
        java.security.MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    companion object {
        const val FREE_ATTEMPTS = 5

        private const val ITERATIONS = 150_000
    }
}

/** Base64 and hex helpers. */
internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
/**
 * Trimmed because the basic decoder throws on surrounding whitespace.
 */
internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
/**
 * A negative byte prints unsigned, so -1 gives "ff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
