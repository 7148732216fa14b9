package com.xyz.app.ui

import java.awt.Frame

/** La ventana principal, si la hay. */
object DesktopWindow {
    /**
     * A frame set on one thread becomes visible to reads on any other thread.
     */
    @Volatile
    var current: Frame? = null
}
