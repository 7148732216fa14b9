// Enlace directo con libsodium y libsecp256k1 de Debian, y envoltorios seguros encima.

use std::os::raw::{c_char, c_int, c_uchar, c_ulonglong, c_void};
use std::sync::Once;

use crate::Err;

#[link(name = "sodium")]
extern "C" {
    fn sodium_init() -> c_int;
    fn randombytes_buf(buf: *mut c_void, size: usize);
    fn randombytes_uniform(upper: u32) -> u32;
    fn crypto_pwhash(
        out: *mut c_uchar,
        outlen: c_ulonglong,
        passwd: *const c_char,
        passwdlen: c_ulonglong,
        salt: *const c_uchar,
        opslimit: c_ulonglong,
        memlimit: usize,
        alg: c_int,
    ) -> c_int;
    fn crypto_pwhash_opslimit_interactive() -> usize;
    fn crypto_pwhash_memlimit_interactive() -> usize;
    fn crypto_pwhash_alg_argon2id13() -> c_int;
    fn crypto_aead_xchacha20poly1305_ietf_encrypt(
        c: *mut c_uchar,
        clen: *mut c_ulonglong,
        m: *const c_uchar,
        mlen: c_ulonglong,
        ad: *const c_uchar,
        adlen: c_ulonglong,
        nsec: *const c_uchar,
        npub: *const c_uchar,
        k: *const c_uchar,
    ) -> c_int;
    fn crypto_aead_xchacha20poly1305_ietf_decrypt(
        m: *mut c_uchar,
        mlen: *mut c_ulonglong,
        nsec: *mut c_uchar,
        c: *const c_uchar,
        clen: c_ulonglong,
        ad: *const c_uchar,
        adlen: c_ulonglong,
        npub: *const c_uchar,
        k: *const c_uchar,
    ) -> c_int;
    fn crypto_box_keypair(pk: *mut c_uchar, sk: *mut c_uchar) -> c_int;
    fn crypto_box_seal(
        c: *mut c_uchar,
        m: *const c_uchar,
        mlen: c_ulonglong,
        pk: *const c_uchar,
    ) -> c_int;
    fn crypto_box_seal_open(
        m: *mut c_uchar,
        c: *const c_uchar,
        clen: c_ulonglong,
        pk: *const c_uchar,
        sk: *const c_uchar,
    ) -> c_int;
    fn crypto_box_beforenm(k: *mut c_uchar, pk: *const c_uchar, sk: *const c_uchar) -> c_int;
    fn crypto_scalarmult_base(q: *mut c_uchar, n: *const c_uchar) -> c_int;
    fn crypto_sign_seed_keypair(pk: *mut c_uchar, sk: *mut c_uchar, seed: *const c_uchar) -> c_int;
    fn crypto_sign_ed25519_pk_to_curve25519(x: *mut c_uchar, ed: *const c_uchar) -> c_int;
    fn crypto_sign_ed25519_sk_to_curve25519(x: *mut c_uchar, ed: *const c_uchar) -> c_int;
    fn crypto_hash_sha256(out: *mut c_uchar, inp: *const c_uchar, inlen: c_ulonglong) -> c_int;
}

#[link(name = "secp256k1")]
extern "C" {
    fn secp256k1_context_create(flags: u32) -> *mut c_void;
    fn secp256k1_context_destroy(ctx: *mut c_void);
    fn secp256k1_ec_seckey_verify(ctx: *const c_void, seckey: *const c_uchar) -> c_int;
    fn secp256k1_keypair_create(
        ctx: *const c_void,
        keypair: *mut [u8; 96],
        seckey: *const c_uchar,
    ) -> c_int;
    fn secp256k1_keypair_xonly_pub(
        ctx: *const c_void,
        pubkey: *mut [u8; 64],
        parity: *mut c_int,
        keypair: *const [u8; 96],
    ) -> c_int;
    fn secp256k1_xonly_pubkey_serialize(
        ctx: *const c_void,
        out32: *mut c_uchar,
        pubkey: *const [u8; 64],
    ) -> c_int;
    fn secp256k1_schnorrsig_sign32(
        ctx: *const c_void,
        sig64: *mut c_uchar,
        msg32: *const c_uchar,
        keypair: *const [u8; 96],
        aux32: *const c_uchar,
    ) -> c_int;
}

static INIT: Once = Once::new();

fn init() {
    INIT.call_once(|| unsafe {
        sodium_init();
    });
}

pub fn random(n: usize) -> Vec<u8> {
    init();
    let mut v = vec![0u8; n];
    unsafe { randombytes_buf(v.as_mut_ptr() as *mut c_void, n) };
    v
}

pub fn random32() -> [u8; 32] {
    let mut a = [0u8; 32];
    a.copy_from_slice(&random(32));
    a
}

/// Número al azar en 0..=max.
pub fn uniform(max: u32) -> u32 {
    init();
    if max == u32::MAX {
        u32::from_be_bytes(random(4).try_into().unwrap())
    } else {
        unsafe { randombytes_uniform(max + 1) }
    }
}

pub fn sha256(parts: &[&[u8]]) -> [u8; 32] {
    let data = parts.concat();
    let mut out = [0u8; 32];
    unsafe { crypto_hash_sha256(out.as_mut_ptr(), data.as_ptr(), data.len() as c_ulonglong) };
    out
}

pub fn arr32(b: &[u8], what: &str) -> Result<[u8; 32], Err> {
    b.try_into()
        .map_err(|_| Err::Invalid(format!("{what}: se esperaban 32 bytes")))
}

/// Argon2id (INTERACTIVE) del PIN con una sal de 16 bytes: clave de 32 bytes.
pub fn derive_key(pin: &str, salt: &[u8]) -> Result<Vec<u8>, Err> {
    init();
    if salt.len() != 16 {
        return Err(Err::Invalid("la sal debe tener 16 bytes".into()));
    }
    let mut out = vec![0u8; 32];
    let r = unsafe {
        crypto_pwhash(
            out.as_mut_ptr(),
            32,
            pin.as_ptr() as *const c_char,
            pin.len() as c_ulonglong,
            salt.as_ptr(),
            crypto_pwhash_opslimit_interactive() as c_ulonglong,
            crypto_pwhash_memlimit_interactive(),
            crypto_pwhash_alg_argon2id13(),
        )
    };
    if r != 0 {
        return Err(Err::Crypto("no se pudo derivar la clave".into()));
    }
    Ok(out)
}

/// XChaCha20-Poly1305: nonce aleatorio de 24 bytes delante del cifrado.
pub fn aead_seal(key: &[u8], data: &[u8], ad: &[u8]) -> Result<Vec<u8>, Err> {
    init();
    let key = arr32(key, "clave")?;
    let nonce = random(24);
    let mut out = vec![0u8; 24 + data.len() + 16];
    out[..24].copy_from_slice(&nonce);
    let mut clen: c_ulonglong = 0;
    unsafe {
        crypto_aead_xchacha20poly1305_ietf_encrypt(
            out[24..].as_mut_ptr(),
            &mut clen,
            data.as_ptr(),
            data.len() as c_ulonglong,
            ad.as_ptr(),
            ad.len() as c_ulonglong,
            std::ptr::null(),
            nonce.as_ptr(),
            key.as_ptr(),
        )
    };
    Ok(out)
}

pub fn aead_open(key: &[u8], data: &[u8], ad: &[u8]) -> Result<Vec<u8>, Err> {
    init();
    let key = arr32(key, "clave")?;
    if data.len() < 24 + 16 {
        return Err(Err::Crypto("datos cifrados demasiado cortos".into()));
    }
    let mut out = vec![0u8; data.len() - 40];
    let mut mlen: c_ulonglong = 0;
    let r = unsafe {
        crypto_aead_xchacha20poly1305_ietf_decrypt(
            out.as_mut_ptr(),
            &mut mlen,
            std::ptr::null_mut(),
            data[24..].as_ptr(),
            (data.len() - 24) as c_ulonglong,
            ad.as_ptr(),
            ad.len() as c_ulonglong,
            data.as_ptr(),
            key.as_ptr(),
        )
    };
    if r != 0 {
        return Err(Err::Crypto("clave incorrecta o datos alterados".into()));
    }
    Ok(out)
}

pub fn box_keypair() -> (Vec<u8>, Vec<u8>) {
    init();
    let (mut pk, mut sk) = (vec![0u8; 32], vec![0u8; 32]);
    unsafe { crypto_box_keypair(pk.as_mut_ptr(), sk.as_mut_ptr()) };
    (pk, sk)
}

pub fn seal(pk: &[u8], data: &[u8]) -> Result<Vec<u8>, Err> {
    init();
    let pk = arr32(pk, "clave pública")?;
    let mut out = vec![0u8; data.len() + 48];
    unsafe {
        crypto_box_seal(
            out.as_mut_ptr(),
            data.as_ptr(),
            data.len() as c_ulonglong,
            pk.as_ptr(),
        )
    };
    Ok(out)
}

pub fn seal_open(sk: &[u8], data: &[u8]) -> Result<Vec<u8>, Err> {
    init();
    let sk = arr32(sk, "clave secreta")?;
    let pk = scalarmult_base(&sk);
    if data.len() < 48 {
        return Err(Err::Crypto("sobre sellado demasiado corto".into()));
    }
    let mut out = vec![0u8; data.len() - 48];
    let r = unsafe {
        crypto_box_seal_open(
            out.as_mut_ptr(),
            data.as_ptr(),
            data.len() as c_ulonglong,
            pk.as_ptr(),
            sk.as_ptr(),
        )
    };
    if r != 0 {
        return Err(Err::Crypto("no se pudo abrir el sobre sellado".into()));
    }
    Ok(out)
}

/// Clave compartida X25519 (crypto_box_beforenm): la misma en los dos sentidos.
pub fn shared_key(their_xpk: &[u8; 32], my_xsk: &[u8; 32]) -> Result<[u8; 32], Err> {
    init();
    let mut k = [0u8; 32];
    if unsafe { crypto_box_beforenm(k.as_mut_ptr(), their_xpk.as_ptr(), my_xsk.as_ptr()) } != 0 {
        return Err(Err::Crypto("clave pública no válida".into()));
    }
    Ok(k)
}

pub fn scalarmult_base(sk: &[u8; 32]) -> [u8; 32] {
    init();
    let mut pk = [0u8; 32];
    unsafe { crypto_scalarmult_base(pk.as_mut_ptr(), sk.as_ptr()) };
    pk
}

/// Identidad a partir de la semilla: (pública Ed25519, secreta X25519, pública X25519).
pub fn identity(seed: &[u8; 32]) -> ([u8; 32], [u8; 32], [u8; 32]) {
    init();
    let (mut ed_pk, mut ed_sk, mut x_sk) = ([0u8; 32], [0u8; 64], [0u8; 32]);
    unsafe {
        crypto_sign_seed_keypair(ed_pk.as_mut_ptr(), ed_sk.as_mut_ptr(), seed.as_ptr());
        crypto_sign_ed25519_sk_to_curve25519(x_sk.as_mut_ptr(), ed_sk.as_ptr());
    }
    (ed_pk, x_sk, scalarmult_base(&x_sk))
}

/// Pública X25519 de una pública Ed25519; None si no es un punto válido.
pub fn ed_to_x(ed_pk: &[u8; 32]) -> Option<[u8; 32]> {
    init();
    let mut x = [0u8; 32];
    (unsafe { crypto_sign_ed25519_pk_to_curve25519(x.as_mut_ptr(), ed_pk.as_ptr()) } == 0)
        .then_some(x)
}

// --- secp256k1 (Nostr) ---

struct Ctx(*mut c_void);

impl Ctx {
    fn new() -> Ctx {
        // SECP256K1_CONTEXT_NONE
        Ctx(unsafe { secp256k1_context_create(1) })
    }
}

impl Drop for Ctx {
    fn drop(&mut self) {
        unsafe { secp256k1_context_destroy(self.0) }
    }
}

pub fn nostr_secret() -> Vec<u8> {
    let ctx = Ctx::new();
    loop {
        let s = random(32);
        if unsafe { secp256k1_ec_seckey_verify(ctx.0, s.as_ptr()) } == 1 {
            return s;
        }
    }
}

fn keypair(ctx: &Ctx, secret: &[u8]) -> Result<[u8; 96], Err> {
    let s = arr32(secret, "secreto de Nostr")?;
    let mut kp = [0u8; 96];
    if unsafe { secp256k1_keypair_create(ctx.0, &mut kp, s.as_ptr()) } != 1 {
        return Err(Err::Invalid("secreto de Nostr no válido".into()));
    }
    Ok(kp)
}

/// Clave pública x-only (32 bytes) del secreto.
pub fn nostr_pubkey(secret: &[u8]) -> Result<[u8; 32], Err> {
    let ctx = Ctx::new();
    let kp = keypair(&ctx, secret)?;
    let (mut xpk, mut parity, mut out) = ([0u8; 64], 0 as c_int, [0u8; 32]);
    unsafe {
        secp256k1_keypair_xonly_pub(ctx.0, &mut xpk, &mut parity, &kp);
        secp256k1_xonly_pubkey_serialize(ctx.0, out.as_mut_ptr(), &xpk);
    }
    Ok(out)
}

/// Firma Schnorr BIP-340 de un resumen de 32 bytes.
pub fn schnorr_sign(secret: &[u8], msg32: &[u8; 32]) -> Result<[u8; 64], Err> {
    let ctx = Ctx::new();
    let kp = keypair(&ctx, secret)?;
    let aux = random(32);
    let mut sig = [0u8; 64];
    if unsafe {
        secp256k1_schnorrsig_sign32(ctx.0, sig.as_mut_ptr(), msg32.as_ptr(), &kp, aux.as_ptr())
    } != 1
    {
        return Err(Err::Crypto("no se pudo firmar el evento".into()));
    }
    Ok(sig)
}
