/*
 * Serializes ReceivedMessage as contactId, msgId, text, then version; read rebuilds the fields in
 * exactly the order write emits them, as only each string's length prefix marks field boundaries.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeReceivedMessage: FfiConverterRustBuffer<ReceivedMessage> {
    override fun read(buf: ByteBuffer): ReceivedMessage {
        return ReceivedMessage(
            contactId = FfiConverterString.read(buf),
            msgId = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
            version = FfiConverterUByte.read(buf),
        )
    }

    /**
     * An overestimate: an ASCII text of 10 characters writes 14 bytes but reserves 34.
     */
    override fun allocationSize(value: ReceivedMessage) = (
            FfiConverterString.allocationSize(value.contactId) +
            FfiConverterString.allocationSize(value.msgId) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterUByte.allocationSize(value.version)
    )

    override fun write(value: ReceivedMessage, buf: ByteBuffer) {
            FfiConverterString.write(value.contactId, buf)
            FfiConverterString.write(value.msgId, buf)
            FfiConverterString.write(value.text, buf)
            FfiConverterUByte.write(value.version, buf)
    }
}
