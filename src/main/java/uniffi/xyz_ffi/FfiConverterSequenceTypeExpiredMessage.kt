/*
 * Encodes a list of ExpiredMessage as a 4-byte count, then each message in list order through
 * FfiConverterTypeExpiredMessage, so read, write and allocationSize must agree on that order.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeExpiredMessage: FfiConverterRustBuffer<List<ExpiredMessage>> {
    override fun read(buf: ByteBuffer): List<ExpiredMessage> {
        val len = buf.getInt()
        return List<ExpiredMessage>(len) {
            // Each element read advances buf, so items come back in the order they were written.
            FfiConverterTypeExpiredMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<ExpiredMessage>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeExpiredMessage.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ExpiredMessage>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeExpiredMessage.write(it, buf)
        }
    }
}
