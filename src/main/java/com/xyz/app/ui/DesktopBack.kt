package com.xyz.app.ui

/**
 * Registry of BACK handlers.
 *
 * Handlers register an [Entry] (with its enabled flag); [dispatch] hands the event to the
 * TOPMOST enabled entry and reports whether something claimed it.
 */
object DesktopBack {
    class Entry(var enabled: Boolean, val onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()

    fun add(e: Entry) { synchronized(this) { entries += e } }
    /**
     * Entry keeps identity equality, so only that exact instance is removed.
     */
    fun remove(e: Entry) { synchronized(this) { entries -= e } }

    /** Dispatch to the topmost enabled claimant. Returns true if a claimant handled the back. */
    fun dispatch(): Boolean {
        // The most recently added enabled entry wins. The lock covers only this lookup, so onBack
        // can add or remove entries.
        val top = synchronized(this) { entries.lastOrNull { it.enabled } } ?: return false
        top.onBack()
        return true
    }
}
