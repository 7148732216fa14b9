/*
 * Declares, for JNA, one Short-returning function for each exported core function, XyzCore method
 * and constructor, plus the Int contract version. JNA binds each interface method to the native
 * symbol with the same name. A rename here or in the library therefore makes that call fail with
 * UnsatisfiedLinkError when it is made. Nothing here interprets the returned values.
 */
package uniffi.xyz_ffi

import com.sun.jna.Library

/**
 * Interfaz mínima con la que se abre la biblioteca antes de enlazar UniffiLib: solo la versión
 * del contrato y las sumas de control que comprueba Xyz_ffi.kt.
 */
internal interface IntegrityCheckingUniffiLib : Library {
    /**
     * Free functions of the core library, in alphabetical order of function name.
     */
    fun uniffi_xyz_ffi_checksum_func_looks_like_fragment(): Short
    fun uniffi_xyz_ffi_checksum_func_nostr_new_secret(): Short
    fun uniffi_xyz_ffi_checksum_func_nostr_public_key(): Short
    fun uniffi_xyz_ffi_checksum_func_nostr_sign_event(): Short
    fun uniffi_xyz_ffi_checksum_func_qr_fingerprint(): Short
    fun uniffi_xyz_ffi_checksum_func_random_bytes(): Short
    fun uniffi_xyz_ffi_checksum_func_seal(): Short
    fun uniffi_xyz_ffi_checksum_func_seal_keypair(): Short
    fun uniffi_xyz_ffi_checksum_func_seal_open(): Short
    fun uniffi_xyz_ffi_checksum_func_session_id(): Short
    fun uniffi_xyz_ffi_checksum_func_session_new_seed(): Short
    fun uniffi_xyz_ffi_checksum_func_session_poll(): Short
    fun uniffi_xyz_ffi_checksum_func_session_send(): Short
    fun uniffi_xyz_ffi_checksum_func_vault_decrypt(): Short
    fun uniffi_xyz_ffi_checksum_func_vault_derive_key(): Short
    fun uniffi_xyz_ffi_checksum_func_vault_encrypt(): Short
    /**
     * Methods of the xyzcore object, also in alphabetical order.
     */
    fun uniffi_xyz_ffi_checksum_method_xyzcore_add_contact(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_completed_ids(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_contact_info(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_expire(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_export_secret(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_fingerprint(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_pairing_qr(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_active(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_state(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_receive(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_remove_contact(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_restore_completed_ids(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_restore_ratchet(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_send(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_set_max_jitter_ms(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_set_peer_capable(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_take_pings(): Short
    fun uniffi_xyz_ffi_checksum_method_xyzcore_update_contact_channels(): Short
    /**
     * The two constructors, from_secret and new_random.
     */
    fun uniffi_xyz_ffi_checksum_constructor_xyzcore_from_secret(): Short
    fun uniffi_xyz_ffi_checksum_constructor_xyzcore_new_random(): Short
    /**
     * Unlike the checksums, this returns Int; like them, it takes no arguments.
     */
    fun ffi_xyz_ffi_uniffi_contract_version(): Int
}
