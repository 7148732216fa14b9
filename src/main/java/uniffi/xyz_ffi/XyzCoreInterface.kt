/*
 * Declares the Kotlin-facing operations of the core object in Kotlin types, where UniffiLib uses
 * raw JNA types. There, Strings, byte arrays, lists, maps and nullable values become
 * RustBuffer.ByValue, Boolean becomes Byte, and ULong and UInt become Long and Int. Each method
 * has a same-named snake_case counterpart among UniffiLib's uniffi_xyz_ffi_fn_method_xyzcore
 * functions.
 */
package uniffi.xyz_ffi

interface XyzCoreInterface {
    fun `addContact`(`contactId`: String, `qr`: String): String
    fun `completedIds`(): List<ByteArray>
    fun `contactInfo`(`contactId`: String): ContactInfo?
    fun `expire`(`now`: ULong, `ttlSecs`: ULong): List<ExpiredMessage>
    fun `exportSecret`(): ByteArray
    fun `fingerprint`(): String
    fun `pairingQr`(`myName`: String, `myChannels`: Map<String, String>): String
    fun `ratchetActive`(`contactId`: String): Boolean
    fun `ratchetState`(`contactId`: String): ByteArray?
    fun `receive`(`contactId`: String?, `text`: String, `now`: ULong): ReceivedMessage?
    fun `removeContact`(`contactId`: String): Boolean
    fun `restoreCompletedIds`(`ids`: List<ByteArray>)
    fun `restoreRatchet`(`contactId`: String, `state`: ByteArray)
    fun `send`(`contactId`: String, `text`: String, `k`: UByte?, `allowed`: List<String>): List<OutgoingFragment>
    fun `setMaxJitterMs`(`ms`: UInt)
    fun `setPeerCapable`(`contactId`: String)
    fun `takePings`(): List<String>
    fun `updateContactChannels`(`contactId`: String, `channels`: Map<String, String>)
    
    companion object
}
