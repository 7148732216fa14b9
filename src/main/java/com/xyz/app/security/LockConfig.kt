package com.xyz.app.security

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so stored data lacking any of these fields still decodes, and
 * LockConfig() alone describes an unlocked setup.
 */
@Serializable
data class LockConfig(
    val pinHash: String = "",
    val salt: String = "",
    val iterations: Int = 0,
    val pinLength: Int = 0,
    val panicHash: String = "",
    val biometric: Boolean = false,
    val autoLockSeconds: Int = 0,
    val wipeAfter: Int = 0,
    val hideSender: Boolean = true,
    val failures: Int = 0,
    val lockUntilWall: Long = 0L,
    val lockUntilElapsed: Long = 0L,
    val bootCount: Int = -1,
    // Salt for the message vault key.
    val vaultSalt: String = "",
    // Wrapped vault key.
    val vaultWrapped: String = "",
    // Sealed Sender public key for the inbound address.
    val sealPk: String = "",
    // Sealed Sender secret key, stored encrypted.
    val sealSkEnc: String = "",
    // Biometric quick-unlock: wrapped vault key and its IV.
    val bioWrapped: String = "",
    val bioIv: String = "",
    // Hide the app icon on wipe.
    val hideIconOnWipe: Boolean = false,
    // Inactivity trigger: days without app use.
    val inactivityDays: Int = 0,
    // Accumulated inactive time.
    val inactiveMs: Long = 0L,
    // Elapsed-realtime, wall-clock and boot count at the last inactivity tick.
    val lastTickElapsed: Long = 0L,
    val lastTickWall: Long = 0L,
    val tickBoot: Int = -1,
    val inactivityWarned: Boolean = false,
) {
    /**
     * Only pinHash decides this: a blank hash means the lock is off, whatever biometric, wipeAfter
     * or the vault fields hold.
     */
    val enabled: Boolean get() = pinHash.isNotBlank()
}
