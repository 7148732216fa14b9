/*
 * Saves state immediately, then pumps the outbox, always in that order.
 */
package com.xyz.app.data

internal fun Repository.saveAndPump() { saveNow(); pumpOutbox() }
