/*
 * JNA callback type passed to the future poll functions; it receives a Long data value and a
 * poll-result byte.
 */
package uniffi.xyz_ffi

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
