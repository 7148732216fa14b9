/*
 * Turns a failed call's error buffer into the caller's error type E.
 */
package uniffi.xyz_ffi

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
