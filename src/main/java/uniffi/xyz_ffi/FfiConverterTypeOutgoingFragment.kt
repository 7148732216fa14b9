/*
 * Serializes OutgoingFragment as channel, address, text, delayMs, then version, keeping one order
 * across read, allocationSize and write since the buffer has no field tags.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingFragment: FfiConverterRustBuffer<OutgoingFragment> {
    override fun read(buf: ByteBuffer): OutgoingFragment {
        return OutgoingFragment(
            channel = FfiConverterString.read(buf),
            address = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
            delayMs = FfiConverterUInt.read(buf),
            version = FfiConverterUByte.read(buf),
        )
    }

    /**
     * For a text of 100 UTF-16 units the bound reserves 304 bytes for that field alone, on top of
     * the numeric fields' own sizes.
     */
    override fun allocationSize(value: OutgoingFragment) = (
            FfiConverterString.allocationSize(value.channel) +
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterUInt.allocationSize(value.delayMs) +
            FfiConverterUByte.allocationSize(value.version)
    )

    /**
     * Each string goes through a UTF-8 encoder that reports malformed input, so a lone surrogate
     * raises an error partway through the write.
     */
    override fun write(value: OutgoingFragment, buf: ByteBuffer) {
            FfiConverterString.write(value.channel, buf)
            FfiConverterString.write(value.address, buf)
            FfiConverterString.write(value.text, buf)
            FfiConverterUInt.write(value.delayMs, buf)
            FfiConverterUByte.write(value.version, buf)
    }
}
