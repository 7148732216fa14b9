/*
 * Serializes ExpiredMessage as contactId, msgId, received, then needed; read, allocationSize and
 * write must list the fields in the same order, because the buffer holds no field tags.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeExpiredMessage: FfiConverterRustBuffer<ExpiredMessage> {
    override fun read(buf: ByteBuffer): ExpiredMessage {
        return ExpiredMessage(
            contactId = FfiConverterString.read(buf),
            msgId = FfiConverterString.read(buf),
            received = FfiConverterUInt.read(buf),
            needed = FfiConverterUByte.read(buf),
        )
    }

    /**
     * Sum of per-field bounds; strings are overestimated at 3 bytes per UTF-16 unit, so write may
     * fill less space than this reserves.
     */
    override fun allocationSize(value: ExpiredMessage) = (
            FfiConverterString.allocationSize(value.contactId) +
            FfiConverterString.allocationSize(value.msgId) +
            FfiConverterUInt.allocationSize(value.received) +
            FfiConverterUByte.allocationSize(value.needed)
    )

    override fun write(value: ExpiredMessage, buf: ByteBuffer) {
            FfiConverterString.write(value.contactId, buf)
            FfiConverterString.write(value.msgId, buf)
            FfiConverterUInt.write(value.received, buf)
            FfiConverterUByte.write(value.needed, buf)
    }
}
