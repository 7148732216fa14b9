/*
 * Carries a list of SessionIncoming as a 4-byte count, then each element encoded by
 * FfiConverterTypeSessionIncoming and read back in the same order.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSessionIncoming: FfiConverterRustBuffer<List<SessionIncoming>> {
    override fun read(buf: ByteBuffer): List<SessionIncoming> {
        val len = buf.getInt()
        return List<SessionIncoming>(len) {
            FfiConverterTypeSessionIncoming.read(buf)
        }
    }

    override fun allocationSize(value: List<SessionIncoming>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSessionIncoming.allocationSize(it) }.sum()
        // The total counts exactly the bytes write emits, which are the 4 from putInt plus each
        // element's own size.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SessionIncoming>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSessionIncoming.write(it, buf)
        }
    }
}
