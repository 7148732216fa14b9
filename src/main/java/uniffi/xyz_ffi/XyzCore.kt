/*
 * Wraps a handle to a native object in a Kotlin class whose methods convert their arguments with
 * FfiConverter lower calls, call a function on UniffiLib.INSTANCE and lift the returned value back
 * into Kotlin types. Every instance method runs inside callWithPointer, which raises a shared call
 * counter, gives the native function a cloned handle from uniffiClonePointer and lowers the
 * counter afterwards. The counter starts at 1 for the object itself, and destroy or close drops
 * that share once. Whichever decrement reaches zero runs the cleaner action that frees the native
 * object. The two companion factories build instances by lifting a handle returned by a native
 * constructor.
 */
package uniffi.xyz_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class XyzCore : Disposable, AutoCloseable, XyzCoreInterface {
    /**
     * Null only when the NoPointer constructor was used; the pointer constructor always stores a
     * non-null handle.
     */
    protected val pointer: Pointer?

    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Flips once, so the counter's initial share of 1 is released at most once no matter how often
     * destroy or close is called.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds 1 for the object's own share plus 1 per call in flight; for example, two concurrent
     * calls on a live object give 3, and after destroy plus both calls finishing it reaches 0.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The registered action holds only the pointer, so clean() can free the native object
        // without keeping this instance reachable.
        cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here `pointer` resolves to the property just set to null, so the registered action finds
        // nothing to free when it runs.
        cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Disconnect the object from the underlying Rust object.
     *
     * It can be called more than once, but once called, interacting with the object
     * causes an `IllegalStateException`.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in flight; otherwise the last call to finish in
                // callWithPointer performs the clean instead.
                cleanable.clean()
            }
        }
    }

    /**
     * Serializes concurrent close callers; destroy's compare-and-set already turns repeated calls
     * into no-ops.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Trace: counter 1, a call enters and makes it 2, destroy runs and makes it 1, the call's
     * finally makes it 0 and frees the native object. If destroy runs first, the counter is 0 and
     * every later call throws before touching the pointer.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has released the initial share and no call holds one, so the
            // native object is freed or about to be.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative value, which
            // would defeat the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone rather than the stored pointer; the increment above
            // keeps clean from running while the clone is made and used.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // When destroy ran during this call, this decrement is the last one and the native
                // object is freed here on the calling thread.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(
        private val pointer: Pointer?,
    ) : Runnable {
        override fun run() {
            // A null pointer from the NoPointer constructor makes this a no-op, so no native free
            // is attempted.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_free_xyzcore(ptr, status)
                }
            }
        }
    }

    /**
     * The `!!` throws NullPointerException on NoPointer instances. Called outside callWithPointer
     * it holds no counter share, so it must not overlap with destroy.
     */
    fun uniffiClonePointer(): Pointer =
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_clone_xyzcore(pointer!!, status)
        }

    companion object {
        /**
         * The secret is lowered as a byte array; a native error reported through the status is
         * thrown as FfiException before any lift, so no instance is created on failure.
         */
        @Throws(FfiException::class)
        fun fromSecret(`secret`: kotlin.ByteArray): XyzCore =
            FfiConverterTypeXyzCore.lift(
                uniffiRustCallWithError(FfiException) { status ->
                    UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_constructor_xyzcore_from_secret(
                        FfiConverterByteArray.lower(
                            `secret`,
                        ),
                        status,
                    )
                },
            )

        /**
         * Takes no input and declares no error type; the lifted handle becomes a new XyzCore with
         * its own counter and cleaner registration.
         */
        fun newRandom(): XyzCore =
            FfiConverterTypeXyzCore.lift(
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_constructor_xyzcore_new_random(status)
                },
            )
    }

    /**
     * Lowers both strings and lifts a string result; a native error comes back as the declared
     * FfiException.
     */
    @Throws(FfiException::class)
    override fun addContact(
        `contactId`: kotlin.String,
        `qr`: kotlin.String,
    ): kotlin.String =
        callWithPointer {
            uniffiRustCallWithError(FfiException) { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_add_contact(
                    it,
                    FfiConverterString.lower(`contactId`),
                    FfiConverterString.lower(`qr`),
                    _status,
                )
            }.let {
                FfiConverterString.lift(
                    it,
                )
            }
        }

    /**
     * Lifts with the same sequence-of-byte-arrays converter that restoreCompletedIds lowers with,
     * so a list returned here can be passed back there unchanged.
     */
    override fun completedIds(): List<kotlin.ByteArray> =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_completed_ids(
                    it,
                    _status,
                )
            }.let {
                FfiConverterSequenceByteArray.lift(
                    it,
                )
            }
        }

    /**
     * The optional converter yields null when the native side reports no value for this contact
     * id.
     */
    override fun contactInfo(`contactId`: kotlin.String): ContactInfo? =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_contact_info(
                    it,
                    FfiConverterString.lower(`contactId`),
                    _status,
                )
            }.let {
                FfiConverterOptionalTypeContactInfo.lift(
                    it,
                )
            }
        }

    /**
     * Both values are lowered as unsigned 64-bit integers; the result is lifted into a list, which
     * may be empty.
     */
    override fun expire(
        `now`: kotlin.ULong,
        `ttlSecs`: kotlin.ULong,
    ): List<ExpiredMessage> =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_expire(
                    it,
                    FfiConverterULong.lower(`now`),
                    FfiConverterULong.lower(`ttlSecs`),
                    _status,
                )
            }.let {
                FfiConverterSequenceTypeExpiredMessage.lift(
                    it,
                )
            }
        }

    /**
     * Returns bytes through the same byte-array converter that fromSecret lowers with on input.
     */
    override fun exportSecret(): kotlin.ByteArray =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_export_secret(
                    it,
                    _status,
                )
            }.let {
                FfiConverterByteArray.lift(
                    it,
                )
            }
        }

    override fun fingerprint(): kotlin.String =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_fingerprint(
                    it,
                    _status,
                )
            }.let {
                FfiConverterString.lift(
                    it,
                )
            }
        }

    override fun pairingQr(
        `myName`: kotlin.String,
        `myChannels`: Map<kotlin.String, kotlin.String>,
    ): kotlin.String =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_pairing_qr(
                    it,
                    FfiConverterString.lower(`myName`),
                    FfiConverterMapStringString.lower(`myChannels`),
                    _status,
                )
            }.let {
                FfiConverterString.lift(
                    it,
                )
            }
        }

    /**
     * Lifts a Boolean; no error type is declared, so only the status handling inside
     * uniffiRustCall can fail the call.
     */
    override fun ratchetActive(`contactId`: kotlin.String): kotlin.Boolean =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_ratchet_active(
                    it,
                    FfiConverterString.lower(`contactId`),
                    _status,
                )
            }.let {
                FfiConverterBoolean.lift(
                    it,
                )
            }
        }

    /**
     * Optional bytes: null when the native side returns no state; a non-null result has the same
     * type restoreRatchet accepts.
     */
    override fun ratchetState(`contactId`: kotlin.String): kotlin.ByteArray? =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_ratchet_state(
                    it,
                    FfiConverterString.lower(`contactId`),
                    _status,
                )
            }.let {
                FfiConverterOptionalByteArray.lift(
                    it,
                )
            }
        }

    /**
     * A null contactId is passed through the optional string converter rather than rejected, and a
     * null result means no message was produced.
     */
    @Throws(FfiException::class)
    override fun receive(
        `contactId`: kotlin.String?,
        `text`: kotlin.String,
        `now`: kotlin.ULong,
    ): ReceivedMessage? =
        callWithPointer {
            uniffiRustCallWithError(FfiException) { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_receive(
                    it,
                    FfiConverterOptionalString.lower(`contactId`),
                    FfiConverterString.lower(`text`),
                    FfiConverterULong.lower(`now`),
                    _status,
                )
            }.let {
                FfiConverterOptionalTypeReceivedMessage.lift(
                    it,
                )
            }
        }

    /**
     * The lifted Boolean is the native call's answer; nothing on this side checks whether the
     * contact existed.
     */
    override fun removeContact(`contactId`: kotlin.String): kotlin.Boolean =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_remove_contact(
                    it,
                    FfiConverterString.lower(`contactId`),
                    _status,
                )
            }.let {
                FfiConverterBoolean.lift(
                    it,
                )
            }
        }

    /**
     * Returns Unit; the list is lowered in full before the native call.
     */
    override fun restoreCompletedIds(`ids`: List<kotlin.ByteArray>) =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_restore_completed_ids(
                    it,
                    FfiConverterSequenceByteArray.lower(`ids`),
                    _status,
                )
            }
        }

    /**
     * Lowers the id and raw bytes; native rejection of the state is thrown as FfiException.
     */
    @Throws(FfiException::class)
    override fun restoreRatchet(
        `contactId`: kotlin.String,
        `state`: kotlin.ByteArray,
    ) = callWithPointer {
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_restore_ratchet(
                it,
                FfiConverterString.lower(`contactId`),
                FfiConverterByteArray.lower(`state`),
                _status,
            )
        }
    }

    /**
     * `k` is optional and lowered as a nullable unsigned byte; `allowed` is lowered as a string
     * sequence, and the result lifts into a list of fragments.
     */
    @Throws(FfiException::class)
    override fun send(
        `contactId`: kotlin.String,
        `text`: kotlin.String,
        `k`: kotlin.UByte?,
        `allowed`: List<kotlin.String>,
    ): List<OutgoingFragment> =
        callWithPointer {
            uniffiRustCallWithError(FfiException) { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_send(
                    it,
                    FfiConverterString.lower(`contactId`),
                    FfiConverterString.lower(`text`),
                    FfiConverterOptionalUByte.lower(`k`),
                    FfiConverterSequenceString.lower(`allowed`),
                    _status,
                )
            }.let {
                FfiConverterSequenceTypeOutgoingFragment.lift(
                    it,
                )
            }
        }

    /**
     * The value is lowered as an unsigned 32-bit integer; nothing is returned.
     */
    override fun setMaxJitterMs(`ms`: kotlin.UInt) =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_set_max_jitter_ms(
                    it,
                    FfiConverterUInt.lower(`ms`),
                    _status,
                )
            }
        }

    /**
     * Lowers only the id and returns Unit, with no declared error type.
     */
    override fun setPeerCapable(`contactId`: kotlin.String) =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_set_peer_capable(
                    it,
                    FfiConverterString.lower(`contactId`),
                    _status,
                )
            }
        }

    /**
     * Lifts a list of strings from the native side; the list may be empty.
     */
    override fun takePings(): List<kotlin.String> =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_take_pings(
                    it,
                    _status,
                )
            }.let {
                FfiConverterSequenceString.lift(
                    it,
                )
            }
        }

    /**
     * Uses the same string-to-string map converter as pairingQr; a native error is thrown as
     * FfiException.
     */
    @Throws(FfiException::class)
    override fun updateContactChannels(
        `contactId`: kotlin.String,
        `channels`: Map<kotlin.String, kotlin.String>,
    ) = callWithPointer {
        uniffiRustCallWithError(FfiException) { _status ->
            UniffiLib.INSTANCE.uniffi_xyz_ffi_fn_method_xyzcore_update_contact_channels(
                it,
                FfiConverterString.lower(`contactId`),
                FfiConverterMapStringString.lower(`channels`),
                _status,
            )
        }
    }
}
