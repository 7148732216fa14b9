//! SUSTITUTO del núcleo nativo `xyz_ffi` de XYZ.
//!
//! El núcleo real es la biblioteca Rust propia del producto y no se puede obtener. Esta crate lo
//! sustituye: exporta los mismos símbolos que enlazan `UniffiLib` e `IntegrityCheckingUniffiLib`
//! (ABI de uniffi 0.29, contrato 29, mismas sumas de control) y hace el trabajo de forma sencilla
//! pero real con libsodium y libsecp256k1 de Debian, sin crates externas:
//! bóveda (Argon2id + XChaCha20-Poly1305), sobres sellados, firma de eventos Nostr (BIP-340),
//! identidad y emparejamiento, envío k-de-n con reparto de Shamir, recepción con detección de
//! repeticiones, ratchet simétrico (versión 2) y un cliente HTTP para la red Session de
//! sustitución (variable de entorno XYZ_SESSION_NODE).
//!
//! ABI: RustBuffer {capacity: u64, len: u64, data: *mut u8} por valor; RustCallStatus
//! {code: i8, error_buf} por puntero (0 bien, 1 error FfiError serializado, 2 pánico con texto).
//! Los objetos XyzCore viajan como punteros de Arc; cada método consume el clon que recibe.

mod codec;
mod engine;
mod session;
mod sys;

use std::collections::BTreeMap;
use std::os::raw::c_void;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::Arc;

use codec::{R, W};
use engine::XyzCore;

/// Los errores de FfiError, con el índice (desde 1) que lee FfiConverterTypeFfiError.
#[derive(Debug)]
pub enum Err {
    BadFragment(String),
    Replay,
    UnknownContact,
    BadPairing,
    Crypto(String),
    Invalid(String),
}

impl Err {
    fn encode(&self) -> Vec<u8> {
        let mut w = W::default();
        match self {
            Err::BadFragment(m) => w.u32(1).str(m),
            Err::Replay => w.u32(2),
            Err::UnknownContact => w.u32(3),
            Err::BadPairing => w.u32(4),
            Err::Crypto(m) => w.u32(5).str(m),
            Err::Invalid(m) => w.u32(6).str(m),
        };
        w.0
    }
}

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> RustBuffer {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer {
            capacity: v.capacity() as u64,
            len: v.len() as u64,
            data: v.as_mut_ptr(),
        }
    }
    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            Vec::new()
        } else {
            unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
        }
    }
    fn empty() -> RustBuffer {
        RustBuffer {
            capacity: 0,
            len: 0,
            data: std::ptr::null_mut(),
        }
    }
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

/// Valor que se devuelve cuando la llamada falla (el lado Kotlin lo descarta).
trait Zero {
    fn zero() -> Self;
}
impl Zero for RustBuffer {
    fn zero() -> Self {
        RustBuffer::empty()
    }
}
impl Zero for () {
    fn zero() {}
}
impl Zero for *const c_void {
    fn zero() -> Self {
        std::ptr::null()
    }
}
macro_rules! zero_num { ($($t:ty),*) => { $(impl Zero for $t { fn zero() -> Self { 0 as $t } })* } }
zero_num!(i8, u8, i16, u16, i32, u32, i64, u64, f32, f64);

/// Ejecuta `f` sin dejar escapar pánicos y rellena el estado de la llamada.
fn call<T: Zero>(st: *mut RustCallStatus, f: impl FnOnce() -> Result<T, Err>) -> T {
    let (code, buf) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(e)) => (1, e.encode()),
        Err(p) => {
            let msg = p
                .downcast_ref::<&str>()
                .map(|s| s.to_string())
                .or_else(|| p.downcast_ref::<String>().cloned())
                .unwrap_or_else(|| "pánico en xyz_ffi".into());
            (2, msg.into_bytes())
        }
    };
    if let Some(st) = unsafe { st.as_mut() } {
        st.code = code;
        st.error_buf = RustBuffer::from_vec(buf);
    }
    T::zero()
}

// --- Conversión de argumentos y resultados ---

fn arg_str(b: RustBuffer) -> Result<String, Err> {
    String::from_utf8(b.into_vec()).map_err(|_| Err::Invalid("texto no UTF-8".into()))
}
/// Un argumento que no es String va serializado; se lee con `f`.
fn arg_with<T>(b: RustBuffer, f: impl FnOnce(&mut R<'_>) -> Result<T, Err>) -> Result<T, Err> {
    let v = b.into_vec();
    f(&mut R(&v, 0))
}
fn ret(w: &mut W) -> RustBuffer {
    RustBuffer::from_vec(std::mem::take(&mut w.0))
}
fn ret_str(s: String) -> RustBuffer {
    RustBuffer::from_vec(s.into_bytes())
}
fn ret_bytes(b: &[u8]) -> RustBuffer {
    ret(W::default().bytes(b))
}

/// Toma el Arc que Kotlin pasa a cada método (un clon que el método consume).
fn obj(ptr: *const c_void) -> Arc<XyzCore> {
    unsafe { Arc::from_raw(ptr as *const XyzCore) }
}

// --- Contrato y sumas de control ---

#[no_mangle]
pub extern "C" fn ffi_xyz_ffi_uniffi_contract_version() -> u32 {
    29
}

macro_rules! checksums {
    ($($name:ident = $v:expr;)*) => { $( #[no_mangle] pub extern "C" fn $name() -> u16 { $v } )* }
}
checksums! {
    uniffi_xyz_ffi_checksum_func_looks_like_fragment = 38190;
    uniffi_xyz_ffi_checksum_func_nostr_new_secret = 1322;
    uniffi_xyz_ffi_checksum_func_nostr_public_key = 65199;
    uniffi_xyz_ffi_checksum_func_nostr_sign_event = 17978;
    uniffi_xyz_ffi_checksum_func_qr_fingerprint = 10819;
    uniffi_xyz_ffi_checksum_func_random_bytes = 24790;
    uniffi_xyz_ffi_checksum_func_seal = 29117;
    uniffi_xyz_ffi_checksum_func_seal_keypair = 3911;
    uniffi_xyz_ffi_checksum_func_seal_open = 46163;
    uniffi_xyz_ffi_checksum_func_session_id = 29814;
    uniffi_xyz_ffi_checksum_func_session_new_seed = 19670;
    uniffi_xyz_ffi_checksum_func_session_poll = 40188;
    uniffi_xyz_ffi_checksum_func_session_send = 20392;
    uniffi_xyz_ffi_checksum_func_vault_decrypt = 25637;
    uniffi_xyz_ffi_checksum_func_vault_derive_key = 45659;
    uniffi_xyz_ffi_checksum_func_vault_encrypt = 26969;
    uniffi_xyz_ffi_checksum_method_xyzcore_add_contact = 27127;
    uniffi_xyz_ffi_checksum_method_xyzcore_completed_ids = 24411;
    uniffi_xyz_ffi_checksum_method_xyzcore_contact_info = 38166;
    uniffi_xyz_ffi_checksum_method_xyzcore_expire = 46333;
    uniffi_xyz_ffi_checksum_method_xyzcore_export_secret = 23231;
    uniffi_xyz_ffi_checksum_method_xyzcore_fingerprint = 47470;
    uniffi_xyz_ffi_checksum_method_xyzcore_pairing_qr = 5005;
    uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_active = 28389;
    uniffi_xyz_ffi_checksum_method_xyzcore_ratchet_state = 28687;
    uniffi_xyz_ffi_checksum_method_xyzcore_receive = 61583;
    uniffi_xyz_ffi_checksum_method_xyzcore_remove_contact = 58547;
    uniffi_xyz_ffi_checksum_method_xyzcore_restore_completed_ids = 2086;
    uniffi_xyz_ffi_checksum_method_xyzcore_restore_ratchet = 7267;
    uniffi_xyz_ffi_checksum_method_xyzcore_send = 18798;
    uniffi_xyz_ffi_checksum_method_xyzcore_set_max_jitter_ms = 64319;
    uniffi_xyz_ffi_checksum_method_xyzcore_set_peer_capable = 40908;
    uniffi_xyz_ffi_checksum_method_xyzcore_take_pings = 4742;
    uniffi_xyz_ffi_checksum_method_xyzcore_update_contact_channels = 35383;
    uniffi_xyz_ffi_checksum_constructor_xyzcore_from_secret = 30907;
    uniffi_xyz_ffi_checksum_constructor_xyzcore_new_random = 23965;
}

// --- RustBuffer ---

#[no_mangle]
pub extern "C" fn ffi_xyz_ffi_rustbuffer_alloc(size: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(RustBuffer::from_vec(vec![0u8; size as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_xyz_ffi_rustbuffer_from_bytes(
    bytes: ForeignBytes,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let v = if bytes.data.is_null() || bytes.len <= 0 {
            Vec::new()
        } else {
            unsafe { std::slice::from_raw_parts(bytes.data, bytes.len as usize) }.to_vec()
        };
        Ok(RustBuffer::from_vec(v))
    })
}

#[no_mangle]
pub extern "C" fn ffi_xyz_ffi_rustbuffer_free(buf: RustBuffer, st: *mut RustCallStatus) {
    call(st, || {
        drop(buf.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn ffi_xyz_ffi_rustbuffer_reserve(
    buf: RustBuffer,
    additional: u64,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

// --- Futuros: el núcleo no tiene funciones async; existen solo porque UniffiLib los declara ---

macro_rules! futures {
    ($($poll:ident $cancel:ident $free:ident $complete:ident -> $t:ty;)*) => { $(
        #[no_mangle]
        pub extern "C" fn $poll(_h: u64, _cb: Option<extern "C" fn(u64, i8)>, _data: u64) {}
        #[no_mangle]
        pub extern "C" fn $cancel(_h: u64) {}
        #[no_mangle]
        pub extern "C" fn $free(_h: u64) {}
        #[no_mangle]
        pub extern "C" fn $complete(_h: u64, st: *mut RustCallStatus) -> $t {
            call(st, || Err(Err::Invalid("xyz_ffi no tiene funciones asíncronas".into())))
        }
    )* }
}
futures! {
    ffi_xyz_ffi_rust_future_poll_u8 ffi_xyz_ffi_rust_future_cancel_u8 ffi_xyz_ffi_rust_future_free_u8 ffi_xyz_ffi_rust_future_complete_u8 -> u8;
    ffi_xyz_ffi_rust_future_poll_i8 ffi_xyz_ffi_rust_future_cancel_i8 ffi_xyz_ffi_rust_future_free_i8 ffi_xyz_ffi_rust_future_complete_i8 -> i8;
    ffi_xyz_ffi_rust_future_poll_u16 ffi_xyz_ffi_rust_future_cancel_u16 ffi_xyz_ffi_rust_future_free_u16 ffi_xyz_ffi_rust_future_complete_u16 -> u16;
    ffi_xyz_ffi_rust_future_poll_i16 ffi_xyz_ffi_rust_future_cancel_i16 ffi_xyz_ffi_rust_future_free_i16 ffi_xyz_ffi_rust_future_complete_i16 -> i16;
    ffi_xyz_ffi_rust_future_poll_u32 ffi_xyz_ffi_rust_future_cancel_u32 ffi_xyz_ffi_rust_future_free_u32 ffi_xyz_ffi_rust_future_complete_u32 -> u32;
    ffi_xyz_ffi_rust_future_poll_i32 ffi_xyz_ffi_rust_future_cancel_i32 ffi_xyz_ffi_rust_future_free_i32 ffi_xyz_ffi_rust_future_complete_i32 -> i32;
    ffi_xyz_ffi_rust_future_poll_u64 ffi_xyz_ffi_rust_future_cancel_u64 ffi_xyz_ffi_rust_future_free_u64 ffi_xyz_ffi_rust_future_complete_u64 -> u64;
    ffi_xyz_ffi_rust_future_poll_i64 ffi_xyz_ffi_rust_future_cancel_i64 ffi_xyz_ffi_rust_future_free_i64 ffi_xyz_ffi_rust_future_complete_i64 -> i64;
    ffi_xyz_ffi_rust_future_poll_f32 ffi_xyz_ffi_rust_future_cancel_f32 ffi_xyz_ffi_rust_future_free_f32 ffi_xyz_ffi_rust_future_complete_f32 -> f32;
    ffi_xyz_ffi_rust_future_poll_f64 ffi_xyz_ffi_rust_future_cancel_f64 ffi_xyz_ffi_rust_future_free_f64 ffi_xyz_ffi_rust_future_complete_f64 -> f64;
    ffi_xyz_ffi_rust_future_poll_pointer ffi_xyz_ffi_rust_future_cancel_pointer ffi_xyz_ffi_rust_future_free_pointer ffi_xyz_ffi_rust_future_complete_pointer -> *const c_void;
    ffi_xyz_ffi_rust_future_poll_rust_buffer ffi_xyz_ffi_rust_future_cancel_rust_buffer ffi_xyz_ffi_rust_future_free_rust_buffer ffi_xyz_ffi_rust_future_complete_rust_buffer -> RustBuffer;
    ffi_xyz_ffi_rust_future_poll_void ffi_xyz_ffi_rust_future_cancel_void ffi_xyz_ffi_rust_future_free_void ffi_xyz_ffi_rust_future_complete_void -> ();
}

// --- Funciones libres ---

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_looks_like_fragment(
    text: RustBuffer,
    st: *mut RustCallStatus,
) -> i8 {
    call(st, || {
        Ok(engine::find_token(&arg_str(text)?).is_some() as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_random_bytes(
    len: u32,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || Ok(ret_bytes(&sys::random(len as usize))))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_vault_derive_key(
    pin: RustBuffer,
    salt: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let pin = arg_str(pin)?;
        let salt = arg_with(salt, |r| r.bytes())?;
        Ok(ret_bytes(&sys::derive_key(&pin, &salt)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_vault_encrypt(
    key: RustBuffer,
    data: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let (key, data) = (
            arg_with(key, |r| r.bytes())?,
            arg_with(data, |r| r.bytes())?,
        );
        Ok(ret_bytes(&sys::aead_seal(&key, &data, &[])?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_vault_decrypt(
    key: RustBuffer,
    data: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let (key, data) = (
            arg_with(key, |r| r.bytes())?,
            arg_with(data, |r| r.bytes())?,
        );
        Ok(ret_bytes(&sys::aead_open(&key, &data, &[])?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_seal_keypair(st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        let (pk, sk) = sys::box_keypair();
        Ok(ret(W::default().bytes(&pk).bytes(&sk)))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_seal(
    public_key: RustBuffer,
    data: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let (pk, data) = (
            arg_with(public_key, |r| r.bytes())?,
            arg_with(data, |r| r.bytes())?,
        );
        Ok(ret_bytes(&sys::seal(&pk, &data)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_seal_open(
    secret_key: RustBuffer,
    data: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let (sk, data) = (
            arg_with(secret_key, |r| r.bytes())?,
            arg_with(data, |r| r.bytes())?,
        );
        Ok(ret_bytes(&sys::seal_open(&sk, &data)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_nostr_new_secret(st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(ret_bytes(&sys::nostr_secret())))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_nostr_public_key(
    secret: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        Ok(ret_str(codec::hex(&sys::nostr_pubkey(&arg_with(
            secret,
            |r| r.bytes(),
        )?)?)))
    })
}

/// Evento NIP-01 firmado: id = sha256 de [0,pubkey,created_at,kind,tags,content], firma BIP-340.
#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_nostr_sign_event(
    secret: RustBuffer,
    created_at: u64,
    kind: u16,
    tags_json: RustBuffer,
    content: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let secret = arg_with(secret, |r| r.bytes())?;
        let (tags, content) = (arg_str(tags_json)?, arg_str(content)?);
        let tags = match codec::parse(&tags) {
            Some(t @ codec::J::Arr(_)) => codec::to_string(&t),
            _ => return Err(Err::Invalid("tags no es un array JSON".into())),
        };
        let pubkey = codec::hex(&sys::nostr_pubkey(&secret)?);
        let mut c = String::new();
        codec::jstr(&mut c, &content);
        let ser = format!("[0,\"{pubkey}\",{created_at},{kind},{tags},{c}]");
        let id = sys::sha256(&[ser.as_bytes()]);
        let sig = sys::schnorr_sign(&secret, &id)?;
        Ok(ret_str(format!(
            "{{\"id\":\"{}\",\"pubkey\":\"{pubkey}\",\"created_at\":{created_at},\"kind\":{kind},\"tags\":{tags},\"content\":{c},\"sig\":\"{}\"}}",
            codec::hex(&id),
            codec::hex(&sig)
        )))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_qr_fingerprint(
    qr: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || Ok(ret_str(engine::qr_fingerprint(&arg_str(qr)?)?)))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_session_new_seed(st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(ret_bytes(&sys::random(32))))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_session_id(
    seed: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        Ok(ret_str(session::session_id(&arg_with(seed, |r| {
            r.bytes()
        })?)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_session_send(
    seed: RustBuffer,
    to: RustBuffer,
    text: RustBuffer,
    st: *mut RustCallStatus,
) {
    call(st, || {
        session::send(
            &arg_with(seed, |r| r.bytes())?,
            &arg_str(to)?,
            &arg_str(text)?,
        )
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_func_session_poll(
    seed: RustBuffer,
    last_hash: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    call(st, || {
        let seed = arg_with(seed, |r| r.bytes())?;
        let (msgs, last) = session::poll(&seed, arg_with(last_hash, |r| r.opt_str())?)?;
        let mut w = W::default();
        w.u32(msgs.len() as u32);
        for (from, text) in &msgs {
            w.str(from).str(text);
        }
        Ok(ret(w.str(&last)))
    })
}

// --- XyzCore ---

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_clone_xyzcore(
    ptr: *const c_void,
    st: *mut RustCallStatus,
) -> *const c_void {
    call(st, || {
        unsafe { Arc::increment_strong_count(ptr as *const XyzCore) };
        Ok(ptr)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_free_xyzcore(ptr: *const c_void, st: *mut RustCallStatus) {
    call(st, || {
        drop(obj(ptr));
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_constructor_xyzcore_new_random(
    st: *mut RustCallStatus,
) -> *const c_void {
    call(st, || {
        Ok(Arc::into_raw(Arc::new(XyzCore::from_seed(sys::random32()))) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_constructor_xyzcore_from_secret(
    secret: RustBuffer,
    st: *mut RustCallStatus,
) -> *const c_void {
    call(st, || {
        let seed = sys::arr32(&arg_with(secret, |r| r.bytes())?, "secreto de identidad")?;
        Ok(Arc::into_raw(Arc::new(XyzCore::from_seed(seed))) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_add_contact(
    ptr: *const c_void,
    contact_id: RustBuffer,
    qr: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        Ok(ret_str(
            o.add_contact(&arg_str(contact_id)?, &arg_str(qr)?)?,
        ))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_completed_ids(
    ptr: *const c_void,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let ids = o.completed_ids();
        let mut w = W::default();
        w.u32(ids.len() as u32);
        for id in &ids {
            w.bytes(id);
        }
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_contact_info(
    ptr: *const c_void,
    contact_id: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let mut w = W::default();
        match o.contact_info(&arg_str(contact_id)?) {
            Some((name, fp, ch)) => w.u8(1).str(&name).str(&fp).map(&ch),
            None => w.u8(0),
        };
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_expire(
    ptr: *const c_void,
    now: u64,
    ttl_secs: u64,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let list = o.expire(now, ttl_secs);
        let mut w = W::default();
        w.u32(list.len() as u32);
        for e in &list {
            w.str(&e.contact_id)
                .str(&e.msg_id)
                .u32(e.received)
                .u8(e.needed);
        }
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_export_secret(
    ptr: *const c_void,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || Ok(ret_bytes(&o.export_secret())))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_fingerprint(
    ptr: *const c_void,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || Ok(ret_str(o.fingerprint())))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_pairing_qr(
    ptr: *const c_void,
    my_name: RustBuffer,
    my_channels: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let name = arg_str(my_name)?;
        let ch: BTreeMap<String, String> = arg_with(my_channels, |r| r.map())?;
        Ok(ret_str(o.pairing_qr(&name, &ch)))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_ratchet_active(
    ptr: *const c_void,
    contact_id: RustBuffer,
    st: *mut RustCallStatus,
) -> i8 {
    let o = obj(ptr);
    call(st, || Ok(o.ratchet_active(&arg_str(contact_id)?) as i8))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_ratchet_state(
    ptr: *const c_void,
    contact_id: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let mut w = W::default();
        match o.ratchet_state(&arg_str(contact_id)?) {
            Some(b) => w.u8(1).bytes(&b),
            None => w.u8(0),
        };
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_receive(
    ptr: *const c_void,
    contact_id: RustBuffer,
    text: RustBuffer,
    now: u64,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let cid = arg_with(contact_id, |r| r.opt_str())?;
        let mut w = W::default();
        match o.receive(cid.as_deref(), &arg_str(text)?, now)? {
            Some(m) => w
                .u8(1)
                .str(&m.contact_id)
                .str(&m.msg_id)
                .str(&m.text)
                .u8(m.version),
            None => w.u8(0),
        };
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_remove_contact(
    ptr: *const c_void,
    contact_id: RustBuffer,
    st: *mut RustCallStatus,
) -> i8 {
    let o = obj(ptr);
    call(st, || Ok(o.remove_contact(&arg_str(contact_id)?) as i8))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_restore_completed_ids(
    ptr: *const c_void,
    ids: RustBuffer,
    st: *mut RustCallStatus,
) {
    let o = obj(ptr);
    call(st, || {
        Ok(o.restore_completed_ids(arg_with(ids, |r| r.list_bytes())?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_restore_ratchet(
    ptr: *const c_void,
    contact_id: RustBuffer,
    state: RustBuffer,
    st: *mut RustCallStatus,
) {
    let o = obj(ptr);
    call(st, || {
        o.restore_ratchet(&arg_str(contact_id)?, &arg_with(state, |r| r.bytes())?)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_send(
    ptr: *const c_void,
    contact_id: RustBuffer,
    text: RustBuffer,
    k: RustBuffer,
    allowed: RustBuffer,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let (cid, text) = (arg_str(contact_id)?, arg_str(text)?);
        let (k, allowed) = (
            arg_with(k, |r| r.opt_u8())?,
            arg_with(allowed, |r| r.list_str())?,
        );
        let frags = o.send(&cid, &text, k, &allowed)?;
        let mut w = W::default();
        w.u32(frags.len() as u32);
        for f in &frags {
            w.str(&f.channel)
                .str(&f.address)
                .str(&f.text)
                .u32(f.delay_ms)
                .u8(f.version);
        }
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_set_max_jitter_ms(
    ptr: *const c_void,
    ms: u32,
    st: *mut RustCallStatus,
) {
    let o = obj(ptr);
    call(st, || Ok(o.set_max_jitter_ms(ms)))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_set_peer_capable(
    ptr: *const c_void,
    contact_id: RustBuffer,
    st: *mut RustCallStatus,
) {
    let o = obj(ptr);
    call(st, || Ok(o.set_peer_capable(&arg_str(contact_id)?)))
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_take_pings(
    ptr: *const c_void,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let o = obj(ptr);
    call(st, || {
        let pings = o.take_pings();
        let mut w = W::default();
        w.u32(pings.len() as u32);
        for p in &pings {
            w.str(p);
        }
        Ok(ret(&mut w))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_xyz_ffi_fn_method_xyzcore_update_contact_channels(
    ptr: *const c_void,
    contact_id: RustBuffer,
    channels: RustBuffer,
    st: *mut RustCallStatus,
) {
    let o = obj(ptr);
    call(st, || {
        o.update_contact_channels(&arg_str(contact_id)?, arg_with(channels, |r| r.map())?)
    })
}
