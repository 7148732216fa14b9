/*
 * Kotlin side of a UniFFI bridge to a native library, which is loaded through JNA. Each public
 * function lowers its arguments with an FfiConverter and calls the matching UniffiLib.INSTANCE
 * entry point inside uniffiRustCall or uniffiRustCallWithError, passing a fresh
 * UniffiRustCallStatus. The status is checked before the returned value is lifted back into a
 * Kotlin type. A declared error is lifted by the caller's handler, while a panic or an unknown
 * code becomes InternalException. The trait-interface helpers work in the other direction, writing
 * Kotlin exceptions into a status for the native side, and the version and checksum checks throw
 * unless the bindings and the library agree.
 */
package uniffi.xyz_ffi

import com.sun.jna.Library
import com.sun.jna.Native

// Status codes written into UniffiRustCallStatus.code
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
/**
 * Written by uniffiTraitInterfaceCallWithError when the caught exception is of the declared type
 * E, and error_buf then holds that error as lowered by the caller.
 */
internal const val UNIFFI_CALL_ERROR = 1.toByte()
/**
 * Written for any other caught exception, with error_buf holding e.toString() lowered as a string.
 */
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

// Runs a Rust call and turns a failed status into the error lifted by `errorHandler`.
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // A new status for every call; the callback hands it to the native function, which fills in
    // code and error_buf.
    val status = UniffiRustCallStatus()
    // The value is captured before the status is checked, but it is returned only if the check
    // passes; on failure it is dropped and an exception is thrown instead.
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Checks success first, then a declared error, then a panic, and treats any other code as unknown;
 * only the success branch returns normally.
 */
private fun <E : Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler decides which exception to build from the serialized error in error_buf; the
        // exception it returns is thrown here.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic carries an optional message in the error buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer is lifted as the panic message, while a zero-length buffer falls
            // through to the fixed "Rust panic" text.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // For example, a status code of 7 produces the message "Unknown rust call status: 7".
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Rust call for functions that don't declare an error type.
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * Runs Kotlin code for a native caller; on success, writeReturn stores the result and the status
 * code is left as it was. Only Exception subclasses are caught, so an Error propagates out of this
 * function.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The exception's toString() becomes the message the native side receives.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * E is reified so that the runtime check `e is E` can pick between a declared error and an
 * unexpected one.
 */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // A match is lowered by the caller-supplied lowerError; every other exception is reported
        // as unexpected, with its text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

/**
 * The property name embeds the component name; for component "xyz_ffi" it is
 * "uniffi.component.xyz_ffi.libraryOverride". When that property is set, its value is returned as
 * is, and otherwise the fixed name "xyz_ffi" is used.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "xyz_ffi"
}

/**
 * Native.load looks up the resolved name through JNA's library search and returns an object
 * implementing Lib whose methods call the native symbols.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib =
    Native.load<Lib>(findLibraryName(componentName), Lib::class.java)

/**
 * Compares the fixed bindings contract version, 29, with the value the library reports and throws
 * a RuntimeException on any difference.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val bindings_contract_version = 29
    val scaffolding_contract_version = lib.ffi_xyz_ffi_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Each checksum must match the one the native library was built with.
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each check compares a 16-bit checksum that the library reports for one function, method or
    // constructor with an expected constant; the first mismatch throws. Constants above 32767 wrap
    // when converted with toShort, so 38190 becomes -27346, and the comparison works on those
    // wrapped values.
    if (lib.uniffi_xyz_ffi_checksum_func_looks_like_fragment() != 38190.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_nostr_new_secret() != 1322.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_nostr_public_key() != 65199.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_nostr_sign_event() != 17978.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_qr_fingerprint() != 10819.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_random_bytes() != 24790.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_seal() != 29117.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_seal_keypair() != 3911.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_seal_open() != 46163.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_session_id() != 29814.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_session_new_seed() != 19670.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_session_poll() != 40188.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_session_send() != 20392.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_vault_decrypt() != 25637.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_vault_derive_key() != 45659.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_func_vault_encrypt() != 26969.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here, the checks cover the xyzcore methods, in the same compare-and-throw pattern.
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_add_contact() != 27127.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_completed_ids() != 24411.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_contact_info() != 38166.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_expire() != 46333.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_export_secret() != 23231.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_fingerprint() != 47470.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_pairing_qr() != 5005.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_active() != 28389.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_state() != 28687.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_receive() != 61583.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_remove_contact() != 58547.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_restore_completed_ids() != 2086.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_restore_ratchet() != 7267.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_send() != 18798.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_set_max_jitter_ms() != 64319.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_set_peer_capable() != 40908.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_take_pings() != 4742.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_method_xyzcore_update_contact_channels() != 35383.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The last two checks cover the xyzcore constructors.
    if (lib.uniffi_xyz_ffi_checksum_constructor_xyzcore_from_secret() != 30907.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xyz_ffi_checksum_constructor_xyzcore_new_random() != 23965.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Touching the instance loads the library and runs its checks.
fun uniffiEnsureInitialized() {
    UniffiLib.INSTANCE
}

/**
 * Runs block, then calls destroy even if block threw. Any throwable from destroy is swallowed, so
 * the caller sees the block's own result or exception. A null receiver skips destroy through the
 * safe call.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        try {
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Prefers java.lang.ref.Cleaner when the runtime has it, else falls back to JNA's cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Class.forName is used only to probe for the class; runtimes that lack it throw
        // ClassNotFoundException, which selects the JNA-based cleaner.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

/**
 * Declares no error type, so it goes through uniffiRustCall with the null handler; a panic or an
 * unknown status still throws InternalException from uniffiCheckCallStatus.
 */
fun looksLikeFragment(text: String): Boolean =
    FfiConverterBoolean.lift(
        uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_looks_like_fragment(
                FfiConverterString.lower(text),
                _status,
            )
        },
    )

/**
 * Takes no arguments, so only the status is passed; the returned buffer is lifted as a byte array.
 */
fun nostrNewSecret(): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_nostr_new_secret(
                _status,
            )
        },
    )

/**
 * Passing the FfiException companion as the handler means a status of UNIFFI_CALL_ERROR is lifted
 * into an FfiException and thrown from here.
 */
@Throws(FfiException::class)
fun nostrPublicKey(secret: ByteArray): String =
    FfiConverterString.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_nostr_public_key(
                FfiConverterByteArray.lower(secret),
                _status,
            )
        },
    )

/**
 * Arguments are lowered in the order of the native signature, with the status always last; the
 * unsigned createdAt and kind go through their own converters.
 */
@Throws(FfiException::class)
fun nostrSignEvent(secret: ByteArray, createdAt: ULong, kind: UShort, tagsJson: String, content: String): String =
    FfiConverterString.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_nostr_sign_event(
                FfiConverterByteArray.lower(secret),
                FfiConverterULong.lower(createdAt),
                FfiConverterUShort.lower(kind),
                FfiConverterString.lower(tagsJson),
                FfiConverterString.lower(content),
                _status,
            )
        },
    )

/**
 * Same declared-error path as the other FfiException functions; the result is lifted as a String
 * only after the status check passes.
 */
@Throws(FfiException::class)
fun qrFingerprint(qr: String): String =
    FfiConverterString.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_qr_fingerprint(
                FfiConverterString.lower(qr),
                _status,
            )
        },
    )

/**
 * The UInt length is lowered through FfiConverterUInt; the returned buffer is lifted as a byte
 * array.
 */
fun randomBytes(len: UInt): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_random_bytes(
                FfiConverterUInt.lower(len),
                _status,
            )
        },
    )

/**
 * Both byte arrays are lowered before the native call, and a declared failure surfaces as
 * FfiException instead of a result.
 */
@Throws(FfiException::class)
fun seal(publicKey: ByteArray, data: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_seal(
                FfiConverterByteArray.lower(publicKey),
                FfiConverterByteArray.lower(data),
                _status,
            )
        },
    )

/**
 * The result is lifted into a SealKeys value by its converter; with no declared error, only a
 * panic or unknown status throws.
 */
fun sealKeypair(): SealKeys =
    FfiConverterTypeSealKeys.lift(
        uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_seal_keypair(
                _status,
            )
        },
    )

/**
 * Same shape as seal: two lowered byte arrays, a byte-array result, and FfiException on a declared
 * error.
 */
@Throws(FfiException::class)
fun sealOpen(secretKey: ByteArray, data: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_seal_open(
                FfiConverterByteArray.lower(secretKey),
                FfiConverterByteArray.lower(data),
                _status,
            )
        },
    )

/**
 * The seed is lowered as a byte array and the result is lifted as a String.
 */
@Throws(FfiException::class)
fun sessionId(seed: ByteArray): String =
    FfiConverterString.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_session_id(
                FfiConverterByteArray.lower(seed),
                _status,
            )
        },
    )

/**
 * Takes no arguments, and no error type is declared; the result is lifted as a byte array.
 */
fun sessionNewSeed(): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_session_new_seed(
                _status,
            )
        },
    )

/**
 * lastHash is lowered through the optional-string converter, so null is passed on as an absent
 * value; the result is lifted into a SessionPoll.
 */
@Throws(FfiException::class)
fun sessionPoll(seed: ByteArray, lastHash: String?): SessionPoll =
    FfiConverterTypeSessionPoll.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_session_poll(
                FfiConverterByteArray.lower(seed),
                FfiConverterOptionalString.lower(lastHash),
                _status,
            )
        },
    )

/**
 * Returns Unit. The native call's return value is not used, so the status check inside
 * uniffiRustCallWithError is the only outcome, and it throws FfiException on a declared error.
 */
@Throws(FfiException::class)
fun sessionSend(seed: ByteArray, to: String, text: String) {
    uniffiRustCallWithError(FfiException) { _status ->
        UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_session_send(
            FfiConverterByteArray.lower(seed),
            FfiConverterString.lower(to),
            FfiConverterString.lower(text),
            _status,
        )
    }
}

/**
 * The key and data are lowered as byte arrays; a failure reported by the library is thrown as
 * FfiException, and no bytes are returned.
 */
@Throws(FfiException::class)
fun vaultDecrypt(key: ByteArray, data: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_vault_decrypt(
                FfiConverterByteArray.lower(key),
                FfiConverterByteArray.lower(data),
                _status,
            )
        },
    )

/**
 * The pin is lowered as a String and the salt as a byte array, and the derived bytes are lifted
 * from the returned buffer.
 */
@Throws(FfiException::class)
fun vaultDeriveKey(pin: String, salt: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_vault_derive_key(
                FfiConverterString.lower(pin),
                FfiConverterByteArray.lower(salt),
                _status,
            )
        },
    )

/**
 * Mirrors vaultDecrypt, with the same argument order of key then data and the same FfiException
 * path on failure.
 */
@Throws(FfiException::class)
fun vaultEncrypt(key: ByteArray, data: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_func_vault_encrypt(
                FfiConverterByteArray.lower(key),
                FfiConverterByteArray.lower(data),
                _status,
            )
        },
    )
