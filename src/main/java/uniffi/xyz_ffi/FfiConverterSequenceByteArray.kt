/*
 * Encodes a list of byte arrays as a 4-byte count followed by each array in order, with
 * FfiConverterByteArray handling each element; read consumes the same layout.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<ByteArray>> {
    override fun read(buf: ByteBuffer): List<ByteArray> {
        val len = buf.getInt()
        return List<ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<ByteArray>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        // For example, items sized 9 and 13 bytes give 4 + 22 = 26 bytes.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}
