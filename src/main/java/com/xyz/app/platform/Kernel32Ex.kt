package com.xyz.app.platform

import com.sun.jna.win32.StdCallLibrary

/** Extended binding to Kernel32: the milliseconds since boot as a 64-bit counter. */
internal interface Kernel32Ex : StdCallLibrary {
    /**
     * Being 64-bit, this does not wrap after about 49.7 days as GetTickCount does.
     */
    fun GetTickCount64(): Long
}
