/*
 * Binds, through JNA, the exported C functions of the native xyz_ffi component and loads that
 * library lazily. INSTANCE first loads it as IntegrityCheckingUniffiLib and runs the
 * contract-version and checksum checks on that handle. Only after both return without throwing
 * does it load the library again as UniffiLib, so no binding from this interface is handed out
 * before the checks have run. Every declared function except the future poll, cancel and free ones
 * takes a UniffiRustCallStatus last, and its outcome is read from that status rather than from the
 * return value. Object methods take a Pointer handle as their first argument.
 */
package uniffi.xyz_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses run this block once.
         * If a check throws, the exception reaches the caller and no value is stored, so the next
         * access runs the whole block again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The same name is passed to findLibraryName for both loads, so the checked library
            // and the bound one are looked up the same way.
            val componentName = "xyz_ffi"
            
            // Native.load maps each interface method to the library symbol of the same name. This
            // handle is used only for the two checks and is not kept.
            Native.load<IntegrityCheckingUniffiLib>(findLibraryName(componentName), IntegrityCheckingUniffiLib::class.java).let { lib ->
                uniffiCheckContractApiVersion(lib)
                // The checksum check runs after the contract-version check; either one throwing
                // stops the block before the second load.
                uniffiCheckApiChecksums(lib)
                // The result of this second load is the value INSTANCE holds.
                Native.load<UniffiLib>(findLibraryName(componentName), UniffiLib::class.java)
            }
            
        }
        
        // The Cleaner for the whole library
        internal val CLEANER: UniffiCleaner by lazy {
            // Created on first access to CLEANER, not when INSTANCE loads the library.
            UniffiCleaner.create()
        }
    }

    /**
     * Takes an existing object handle and returns a Pointer. As with every call that has
     * uniffi_out_err, a failure is read from the status after the call.
     */
    fun uniffi_xyz_ffi_fn_clone_xyzcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Takes the handle and returns nothing, so its only outcome on this side is what is written
     * into the status.
     */
    fun uniffi_xyz_ffi_fn_free_xyzcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Constructors take no ptr; this one takes a single by-value RustBuffer and returns a Pointer.
     */
    fun uniffi_xyz_ffi_fn_constructor_xyzcore_from_secret(`secret`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Takes only the status and returns a Pointer, like the other constructor.
     */
    fun uniffi_xyz_ffi_fn_constructor_xyzcore_new_random(uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Method functions take the object Pointer first. The Strings, byte arrays, lists, maps and
     * optional values of XyzCoreInterface are passed here as by-value RustBuffer structs.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_add_contact(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,`qr`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_completed_ids(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_contact_info(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The ULong arguments of XyzCoreInterface.expire appear here as signed Long, JNA's type for a
     * 64-bit integer.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_expire(`ptr`: Pointer,
    `now`: Long,`ttlSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_export_secret(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_fingerprint(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_pairing_qr(`ptr`: Pointer,
    `myName`: RustBuffer.ByValue,`myChannels`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns Byte where XyzCoreInterface.ratchetActive returns Boolean; remove_contact and
     * looks_like_fragment also return Byte.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_ratchet_active(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_xyz_ffi_fn_method_xyzcore_ratchet_state(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * contactId is nullable in XyzCoreInterface.receive, but a by-value struct cannot itself be
     * null, so absence has to be carried inside the buffer.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_receive(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`now`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_remove_contact(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_xyz_ffi_fn_method_xyzcore_restore_completed_ids(`ptr`: Pointer,
    `ids`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_xyz_ffi_fn_method_xyzcore_restore_ratchet(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The List<String> argument of XyzCoreInterface.send travels as a RustBuffer, in the same way
     * as the Strings.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_send(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`k`: RustBuffer.ByValue,`allowed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The UInt milliseconds from setMaxJitterMs arrive as Int, JNA's 32-bit type.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_set_max_jitter_ms(`ptr`: Pointer,
    `ms`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_xyz_ffi_fn_method_xyzcore_set_peer_capable(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes only the handle and returns a buffer that holds what the interface exposes as
     * List<String>.
     */
    fun uniffi_xyz_ffi_fn_method_xyzcore_take_pings(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_method_xyzcore_update_contact_channels(`ptr`: Pointer,
    `contactId`: RustBuffer.ByValue,`channels`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The functions from here to vault_encrypt take no object Pointer; they need only their own
     * arguments and the status.
     */
    fun uniffi_xyz_ffi_fn_func_looks_like_fragment(`text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_xyz_ffi_fn_func_nostr_new_secret(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_nostr_public_key(`secret`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * kind is a Short, JNA's 16-bit type, and createdAt is a Long; the other three arguments are
     * buffers.
     */
    fun uniffi_xyz_ffi_fn_func_nostr_sign_event(`secret`: RustBuffer.ByValue,`createdAt`: Long,`kind`: Short,`tagsJson`: RustBuffer.ByValue,`content`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_qr_fingerprint(`qr`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_random_bytes(`len`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_seal(`publicKey`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_seal_keypair(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_seal_open(`secretKey`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_session_id(`seed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_session_new_seed(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_session_poll(`seed`: RustBuffer.ByValue,`lastHash`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns Unit, so on this side its only observable result is the status.
     */
    fun uniffi_xyz_ffi_fn_func_session_send(`seed`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_xyz_ffi_fn_func_vault_decrypt(`key`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_vault_derive_key(`pin`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xyz_ffi_fn_func_vault_encrypt(`key`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The buffer-management entry points follow: alloc, from_bytes, free and reserve. Sizes are
     * 64-bit Longs, and from_bytes takes ForeignBytes by value.
     */
    fun ffi_xyz_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_xyz_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_xyz_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun ffi_xyz_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * For each result type there is a group of four functions: poll, cancel, free and complete,
     * all keyed by the same Long handle. poll, cancel and free take no status, so they report no
     * error. callbackData is a Long to match the data parameter of
     * UniffiRustFutureContinuationCallback.callback.
     */
    fun ffi_xyz_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * complete returns the value in the JNA type of its width. u8 and i8 both come back as Byte,
     * u16 and i16 as Short, u32 and i32 as Int, and u64 and i64 as Long, so signedness is left to
     * the caller.
     */
    fun ffi_xyz_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_xyz_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_xyz_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_xyz_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_xyz_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_xyz_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_xyz_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_xyz_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_xyz_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_xyz_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    /**
     * The pointer group completes with a Pointer, the same form the constructors return.
     */
    fun ffi_xyz_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun ffi_xyz_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * Completes with a by-value RustBuffer, the same form the synchronous methods return.
     */
    fun ffi_xyz_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_xyz_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_xyz_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * The void group completes with Unit, so the status is its only result.
     */
    fun ffi_xyz_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    
}
