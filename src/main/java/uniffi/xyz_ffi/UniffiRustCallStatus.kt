package uniffi.xyz_ffi

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * The field order must match the native struct layout, with the one-byte code first and the error
 * buffer second. Reordering would misread every status.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * code starts at 0, so a status the native side never writes reads as success.
     */
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    
    /**
     * Codes 0, 1 and 2 map to success, error and panic. Any other code makes all three checks
     * return false.
     */
    fun isSuccess(): Boolean {
        return code.toInt() == 0
    }

    fun isError(): Boolean {
        return code.toInt() == 1
    }

    fun isPanic(): Boolean {
        return code.toInt() == 2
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
