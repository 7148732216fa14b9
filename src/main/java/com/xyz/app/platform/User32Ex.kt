/*
 * JNA binding to user32's SetWindowDisplayAffinity, which WindowsApi loads lazily to exclude
 * windows from capture.
 */
package com.xyz.app.platform

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary

interface User32Ex : StdCallLibrary {
    fun SetWindowDisplayAffinity(hWnd: WinDef.HWND, dwAffinity: Int): Boolean
}
