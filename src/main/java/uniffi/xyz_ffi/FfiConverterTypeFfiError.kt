/*
 * Maps FfiException subclasses to and from a buffer: a 4-byte Int tag from 1 to 6 picks the
 * variant, and BadFragment, Crypto and InvalidParams follow it with a length-prefixed UTF-8
 * message. read, allocationSize and write must agree on each tag number, and a tag outside 1 to 6
 * makes read throw.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiError : FfiConverterRustBuffer<FfiException> {
    override fun read(buf: ByteBuffer): FfiException {

            // The tag is consumed first, so each branch reads only its payload; for example, tag 5
            // followed by a string yields Crypto carrying that message.
            return when (buf.getInt()) {
            1 -> FfiException.BadFragment(
                FfiConverterString.read(buf)
                )
            2 -> FfiException.Replay()
            3 -> FfiException.UnknownContact()
            4 -> FfiException.BadPairing()
            5 -> FfiException.Crypto(
                FfiConverterString.read(buf)
                )
            6 -> FfiException.InvalidParams(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Replay, UnknownContact and BadPairing carry no payload and reserve only the tag; the others
     * add the string bound of 4 plus 3 bytes per UTF-16 unit.
     */
    override fun allocationSize(value: FfiException): ULong {
        return when(value) {
            is FfiException.BadFragment -> (
                    // Size of the Int value
                    4UL +
                    FfiConverterString.allocationSize(value.msg)
                )
            is FfiException.Replay -> (
                    // Size of the Int value
                    4UL
                )
            is FfiException.UnknownContact -> (
                    // Size of the Int value
                    4UL
                )
            is FfiException.BadPairing -> (
                    // Size of the Int value
                    4UL
                )
            is FfiException.Crypto -> (
                    // Size of the Int value
                    4UL +
                    FfiConverterString.allocationSize(value.msg)
                )
            is FfiException.InvalidParams -> (
                    // Size of the Int value
                    4UL +
                    FfiConverterString.allocationSize(value.msg)
                )
        }
    }

    override fun write(value: FfiException, buf: ByteBuffer) {
        // The tag written here must match the number that read maps back, so renumbering one side
        // alone turns errors into the wrong variant.
        when(value) {
            is FfiException.BadFragment -> {
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is FfiException.Replay -> {
                buf.putInt(2)
                Unit
            }
            is FfiException.UnknownContact -> {
                buf.putInt(3)
                Unit
            }
            is FfiException.BadPairing -> {
                buf.putInt(4)
                Unit
            }
            is FfiException.Crypto -> {
                buf.putInt(5)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is FfiException.InvalidParams -> {
                buf.putInt(6)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
