/*
 * Carries a list of OutgoingFragment through the buffer as a 4-byte count followed by each
 * fragment, encoded by FfiConverterTypeOutgoingFragment.
 */
package uniffi.xyz_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeOutgoingFragment: FfiConverterRustBuffer<List<OutgoingFragment>> {
    override fun read(buf: ByteBuffer): List<OutgoingFragment> {
        val len = buf.getInt()
        return List<OutgoingFragment>(len) {
            FfiConverterTypeOutgoingFragment.read(buf)
        }
    }

    override fun allocationSize(value: List<OutgoingFragment>): ULong {
        // The count always takes 4 bytes, so an empty list still needs 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOutgoingFragment.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OutgoingFragment>, buf: ByteBuffer) {
        // Writing the size first tells read how many fragments to consume.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeOutgoingFragment.write(it, buf)
        }
    }
}
