/*
 * Mirrors the native call-status struct filled by fallible FFI calls: a one-byte code, read
 * through three predicates, plus an error buffer.
 */
package uniffi.xyz_ffi

import com.sun.jna.Structure

/**
 * Field order must match the native struct layout, or JNA reads code and error_buf at the wrong
 * offsets.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    /**
     * Defaults to an empty by-value buffer, so the field is never null.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    
    fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
