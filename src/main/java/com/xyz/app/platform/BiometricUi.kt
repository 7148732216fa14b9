package com.xyz.app.platform

import javax.crypto.Cipher

/**
 * Diálogo biométrico que, si el usuario lo acepta, entrega el [Cipher] desbloqueado.
 */
interface BiometricUi {
    val available: Boolean
    /**
     * onOk is the only callback, so a cancelled prompt reports nothing to the caller.
     */
    fun prompt(title: String, cipher: Cipher, onOk: (Cipher) -> Unit)
}
