/*
 * Converts nullable values and string maps as they travel inside a RustBuffer. Each optional
 * converter writes its tag byte and then hands the value to the plain converter for that type, so
 * what follows the tag is whatever that converter produces. allocationSize adds one byte for the
 * tag. As FfiConverterRustBuffer types, lift and lower wrap the same bytes in a RustBuffer, which
 * liftFromRustBuffer frees and rejects if bytes remain after read.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

// Un opcional es un byte de marca (0 = null, 1 = presente) seguido del valor si lo hay.

public object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // Only 0 means null; any other tag byte, not just 1, is read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterString.allocationSize(value)

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            // Null writes the tag alone, matching the single byte counted by allocationSize.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}

public object FfiConverterOptionalUByte : FfiConverterRustBuffer<UByte?> {
    override fun read(buf: ByteBuffer): UByte? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUByte.read(buf)
    }

    /**
     * A present UByte takes 2 bytes: the tag plus the value byte.
     */
    override fun allocationSize(value: UByte?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterUByte.allocationSize(value)

    override fun write(value: UByte?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUByte.write(value, buf)
        }
    }
}

public object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    /**
     * A present 10-byte array takes 1 + 4 + 10 = 15 bytes: the tag, the Int length prefix and the
     * data.
     */
    override fun allocationSize(value: ByteArray?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}

public object FfiConverterOptionalTypeContactInfo : FfiConverterRustBuffer<ContactInfo?> {
    override fun read(buf: ByteBuffer): ContactInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeContactInfo.read(buf)
    }

    override fun allocationSize(value: ContactInfo?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeContactInfo.allocationSize(value)

    override fun write(value: ContactInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeContactInfo.write(value, buf)
        }
    }
}

public object FfiConverterOptionalTypeReceivedMessage : FfiConverterRustBuffer<ReceivedMessage?> {
    override fun read(buf: ByteBuffer): ReceivedMessage? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeReceivedMessage.read(buf)
    }

    override fun allocationSize(value: ReceivedMessage?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeReceivedMessage.allocationSize(value)

    override fun write(value: ReceivedMessage?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeReceivedMessage.write(value, buf)
        }
    }
}

// Un mapa es un Int con el número de pares y luego cada clave seguida de su valor.
public object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> {
        // The count is a 4-byte Int read before any pair, and it is also used as the map's initial
        // capacity.
        val len = buf.getInt()
        return buildMap<String, String>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterString.read(buf)
                // A repeated key overwrites the earlier value, so the map can end up smaller than
                // the count read.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, String>): ULong {
        val spaceForMapSize = 4UL
        // For a map of "k" to "v", the size is 4 plus the string sizes of "k" and "v", summed as
        // ULong.
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        // read relies on this count equalling the number of pairs that follow; the pairs are
        // written in the map's own iteration order.
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
