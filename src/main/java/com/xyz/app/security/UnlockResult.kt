/*
 * Closed set of four unlock outcomes, so a when over them needs no else branch.
 */
package com.xyz.app.security

/**
 * Result of an unlock attempt.
 */
sealed interface UnlockResult {
    data object Ok : UnlockResult
    data class Wrong(val attemptsBeforeLockout: Int, val wipeIn: Int?) : UnlockResult
    data class LockedOut(val seconds: Long) : UnlockResult
    data object Wiped : UnlockResult
}
