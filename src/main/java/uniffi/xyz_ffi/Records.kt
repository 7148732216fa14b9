/*
 * Defines plain records exchanged with the core, plus RustBuffer converters for SealKeys,
 * SessionPoll and SessionIncoming. Each converter reads and writes the fields in declaration order
 * with the matching field converter. Its allocationSize is the sum of those fields' sizes.
 * Reordering the fields in any one of the three methods breaks the byte layout shared with the
 * library.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

// Registros del núcleo. En el búfer van sus campos uno tras otro, en el orden declarado.

data class ContactInfo(
    var `name`: String,
    var `fingerprint`: String,
    var `channels`: Map<String, String>,
)

/**
 * received and needed use the unsigned converters, taking 4 bytes and 1 byte in a buffer.
 */
data class ExpiredMessage(
    var `contactId`: String,
    var `msgId`: String,
    var `received`: UInt,
    var `needed`: UByte,
)

data class OutgoingFragment(
    var `channel`: String,
    var `address`: String,
    var `text`: String,
    var `delayMs`: UInt,
    var `version`: UByte,
)

data class ReceivedMessage(
    var `contactId`: String,
    var `msgId`: String,
    var `text`: String,
    var `version`: UByte,
)

/**
 * As a data class with ByteArray fields, its equals and hashCode compare the arrays by identity,
 * not by content.
 */
data class SealKeys(
    var `publicKey`: ByteArray,
    var `secretKey`: ByteArray,
)

data class SessionPoll(
    var `messages`: List<SessionIncoming>,
    var `lastHash`: String,
)

data class SessionIncoming(
    var `from`: String,
    var `text`: String,
)

public object FfiConverterTypeSealKeys : FfiConverterRustBuffer<SealKeys> {
    override fun read(buf: ByteBuffer): SealKeys =
        SealKeys(
            publicKey = FfiConverterByteArray.read(buf),
            secretKey = FfiConverterByteArray.read(buf),
        )

    /**
     * With two 32-byte keys this is (4 + 32) + (4 + 32) = 72 bytes, since each array carries its
     * own Int length.
     */
    override fun allocationSize(value: SealKeys) = (
        FfiConverterByteArray.allocationSize(value.publicKey) +
            FfiConverterByteArray.allocationSize(value.secretKey)
    )

    override fun write(value: SealKeys, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.publicKey, buf)
        FfiConverterByteArray.write(value.secretKey, buf)
    }
}

public object FfiConverterTypeSessionPoll : FfiConverterRustBuffer<SessionPoll> {
    /**
     * The list is read first and lastHash after it, the same order that write uses.
     */
    override fun read(buf: ByteBuffer): SessionPoll =
        SessionPoll(
            messages = FfiConverterSequenceTypeSessionIncoming.read(buf),
            lastHash = FfiConverterString.read(buf),
        )

    override fun allocationSize(value: SessionPoll) = (
        FfiConverterSequenceTypeSessionIncoming.allocationSize(value.messages) +
            FfiConverterString.allocationSize(value.lastHash)
    )

    override fun write(value: SessionPoll, buf: ByteBuffer) {
        FfiConverterSequenceTypeSessionIncoming.write(value.messages, buf)
        FfiConverterString.write(value.lastHash, buf)
    }
}

public object FfiConverterTypeSessionIncoming : FfiConverterRustBuffer<SessionIncoming> {
    /**
     * from comes before text in the buffer.
     */
    override fun read(buf: ByteBuffer): SessionIncoming =
        SessionIncoming(
            from = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
        )

    override fun allocationSize(value: SessionIncoming) = (
        FfiConverterString.allocationSize(value.from) +
            FfiConverterString.allocationSize(value.text)
    )

    override fun write(value: SessionIncoming, buf: ByteBuffer) {
        FfiConverterString.write(value.from, buf)
        FfiConverterString.write(value.text, buf)
    }
}
