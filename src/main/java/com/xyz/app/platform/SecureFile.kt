package com.xyz.app.platform

/**
 * Un secreto persistido; `read()` devuelve null si no hay dato legible.
 */
interface SecureFile {
    /**
     * null covers both missing and unreadable data, which callers cannot tell apart.
     */
    fun read(): ByteArray?
    fun write(data: ByteArray)
    fun delete()
}
