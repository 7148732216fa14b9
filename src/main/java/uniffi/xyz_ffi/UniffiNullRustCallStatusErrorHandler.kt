/*
 * Frees the error buffer, then returns a fixed InternalException, discarding whatever the buffer
 * held.
 */
package uniffi.xyz_ffi

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
