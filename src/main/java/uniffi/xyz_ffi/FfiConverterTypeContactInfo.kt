/*
 * Serializes ContactInfo as name, fingerprint, then channels; read and write must keep this order,
 * since the buffer carries no field tags.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeContactInfo: FfiConverterRustBuffer<ContactInfo> {
    override fun read(buf: ByteBuffer): ContactInfo {
        return ContactInfo(
            name = FfiConverterString.read(buf),
            fingerprint = FfiConverterString.read(buf),
            channels = FfiConverterMapStringString.read(buf),
        )
    }

    /**
     * An upper bound: each string counts 4 length bytes plus 3 per UTF-16 unit, so a two-character
     * name reserves 10.
     */
    override fun allocationSize(value: ContactInfo) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.fingerprint) +
            FfiConverterMapStringString.allocationSize(value.channels)
    )

    override fun write(value: ContactInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.fingerprint, buf)
            FfiConverterMapStringString.write(value.channels, buf)
    }
}
