package com.xyz.app.ui

import com.xyz.app.security.AppLock
import javax.crypto.Cipher

/** Desbloquea el lock con el Cipher de la biometría. */
internal suspend fun unlockLockScreenBiometric(lock: AppLock, cipher: Cipher) {
    // Any exception from unlockWithBiometric propagates to the caller unchanged.
    lock.unlockWithBiometric(cipher)
}
