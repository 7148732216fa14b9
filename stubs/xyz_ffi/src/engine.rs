// XyzCore: identidad, contactos, envío k-de-n (Shamir sobre GF(256)), recepción y ratchet.
//
// Fragmento: "XYZ1." + base64url de
//   [versión 1][id del remitente 8][id del destinatario 8][id del mensaje 12][contador 4]
//   [k 1][n 1][x 1][cuota de Shamir del cifrado]
// Los 33 primeros bytes son los datos asociados del AEAD. El cifrado es nonce(24) ‖
// XChaCha20-Poly1305: con la clave compartida X25519 (versión 1) o con la clave de mensaje del
// ratchet para ese contador (versión 2).

use std::collections::{BTreeMap, HashMap, HashSet, VecDeque};
use std::sync::Mutex;

use crate::codec::{b64url, b64url_decode, hex, is_b64url, parse, to_string, unhex, J};
use crate::{sys, Err};

pub const TOKEN: &str = "XYZ1.";
const PAIR: &str = "PAIR1.";
const HEAD: usize = 36;
const AD: usize = 33;
const MAX_DONE: usize = 5000;
const MAX_STEPS: u32 = 100_000;

type Kid = [u8; 8];

fn kid(ed_pk: &[u8; 32]) -> Kid {
    sys::sha256(&[ed_pk])[..8].try_into().unwrap()
}

/// Huella: 20 cifras hex del SHA-256 de la clave pública Ed25519, en grupos de 4.
fn fingerprint_of(ed_pk: &[u8; 32]) -> String {
    let h = hex(&sys::sha256(&[ed_pk])[..10]).to_uppercase();
    h.as_bytes()
        .chunks(4)
        .map(|c| std::str::from_utf8(c).unwrap())
        .collect::<Vec<_>>()
        .join(" ")
}

struct Pairing {
    name: String,
    ed_pk: [u8; 32],
    channels: BTreeMap<String, String>,
}

/// Código de emparejamiento: base64url de {"v":1,"name":..,"key":<hex>,"ch":{..}}; se acepta
/// también con el prefijo "PAIR1." que le pone la app.
fn parse_pairing(qr: &str) -> Result<Pairing, Err> {
    let mut s: String = qr.chars().filter(|c| !c.is_whitespace()).collect();
    while let Some(r) = s.strip_prefix(PAIR) {
        s = r.to_string();
    }
    let j = b64url_decode(&s)
        .and_then(|b| String::from_utf8(b).ok())
        .and_then(|t| parse(&t))
        .ok_or(Err::BadPairing)?;
    let ed_pk: [u8; 32] = j
        .get("key")
        .and_then(J::as_str)
        .and_then(unhex)
        .and_then(|b| b.try_into().ok())
        .ok_or(Err::BadPairing)?;
    sys::ed_to_x(&ed_pk).ok_or(Err::BadPairing)?;
    let name = j
        .get("name")
        .and_then(J::as_str)
        .ok_or(Err::BadPairing)?
        .to_string();
    let channels = match j.get("ch") {
        Some(J::Obj(o)) => o
            .iter()
            .filter_map(|(k, v)| Some((k.clone(), v.as_str()?.to_string())))
            .collect(),
        _ => BTreeMap::new(),
    };
    Ok(Pairing {
        name,
        ed_pk,
        channels,
    })
}

pub fn qr_fingerprint(qr: &str) -> Result<String, Err> {
    Ok(fingerprint_of(&parse_pairing(qr)?.ed_pk))
}

// --- Shamir sobre GF(256) (polinomio 0x11b) ---

fn gmul(mut a: u8, mut b: u8) -> u8 {
    let mut p = 0u8;
    while b != 0 {
        if b & 1 != 0 {
            p ^= a;
        }
        let hi = a & 0x80;
        a <<= 1;
        if hi != 0 {
            a ^= 0x1b;
        }
        b >>= 1;
    }
    p
}

fn ginv(a: u8) -> u8 {
    // a^254
    let mut r = 1u8;
    for _ in 0..254 {
        r = gmul(r, a);
    }
    r
}

/// n cuotas (x = 1..=n) de `secret`; con k cualesquiera se recupera.
fn split(secret: &[u8], k: u8, n: u8) -> Vec<Vec<u8>> {
    let coef = sys::random(secret.len() * (k as usize - 1));
    (1..=n)
        .map(|x| {
            secret
                .iter()
                .enumerate()
                .map(|(i, s)| {
                    let c = &coef[i * (k as usize - 1)..(i + 1) * (k as usize - 1)];
                    // Horner desde el coeficiente de mayor grado; el término independiente es el secreto.
                    gmul(c.iter().rev().fold(0u8, |acc, cj| gmul(acc, x) ^ cj), x) ^ s
                })
                .collect()
        })
        .collect()
}

/// Interpolación de Lagrange en 0.
fn combine(shares: &[(u8, &[u8])]) -> Vec<u8> {
    let len = shares[0].1.len();
    let weights: Vec<u8> = shares
        .iter()
        .map(|(xi, _)| {
            shares
                .iter()
                .filter(|(xj, _)| xj != xi)
                .fold(1u8, |acc, (xj, _)| gmul(acc, gmul(*xj, ginv(xj ^ xi))))
        })
        .collect();
    (0..len)
        .map(|i| {
            shares
                .iter()
                .zip(&weights)
                .fold(0u8, |acc, ((_, y), w)| acc ^ gmul(y[i], *w))
        })
        .collect()
}

// --- Ratchet simétrico por contacto (versión 2) ---

fn chain_step(ck: &[u8; 32]) -> ([u8; 32], [u8; 32]) {
    // (clave de mensaje, siguiente clave de cadena)
    (sys::sha256(&[ck, &[1]]), sys::sha256(&[ck, &[2]]))
}

#[derive(Clone)]
struct Ratchet {
    send_n: u32,
    send_ck: [u8; 32],
    recv_n: u32,
    recv_ck: [u8; 32],
}

impl Ratchet {
    fn to_bytes(&self) -> Vec<u8> {
        [
            &[1u8][..],
            &self.send_n.to_be_bytes(),
            &self.send_ck,
            &self.recv_n.to_be_bytes(),
            &self.recv_ck,
        ]
        .concat()
    }
    fn from_bytes(b: &[u8]) -> Result<Ratchet, Err> {
        if b.len() != 73 || b[0] != 1 {
            return Err(Err::Invalid("estado de ratchet no válido".into()));
        }
        Ok(Ratchet {
            send_n: u32::from_be_bytes(b[1..5].try_into().unwrap()),
            send_ck: b[5..37].try_into().unwrap(),
            recv_n: u32::from_be_bytes(b[37..41].try_into().unwrap()),
            recv_ck: b[41..73].try_into().unwrap(),
        })
    }
}

struct Contact {
    name: String,
    ed_pk: [u8; 32],
    x_pk: [u8; 32],
    kid: Kid,
    channels: BTreeMap<String, String>,
}

struct Pending {
    contact: String,
    ad: Vec<u8>,
    k: u8,
    first: u64,
    shares: BTreeMap<u8, Vec<u8>>,
}

#[derive(Default)]
struct Inner {
    contacts: BTreeMap<String, Contact>,
    capable: HashSet<String>,
    pings: Vec<String>,
    ratchets: HashMap<String, Ratchet>,
    pending: HashMap<[u8; 12], Pending>,
    done: HashSet<Vec<u8>>,
    done_order: VecDeque<Vec<u8>>,
    jitter: u32,
}

impl Inner {
    fn mark_done(&mut self, id: Vec<u8>) {
        if self.done.insert(id.clone()) {
            self.done_order.push_back(id);
            while self.done_order.len() > MAX_DONE {
                let old = self.done_order.pop_front().unwrap();
                self.done.remove(&old);
            }
        }
    }
}

pub struct OutFragment {
    pub channel: String,
    pub address: String,
    pub text: String,
    pub delay_ms: u32,
    pub version: u8,
}

pub struct Received {
    pub contact_id: String,
    pub msg_id: String,
    pub text: String,
    pub version: u8,
}

pub struct Expired {
    pub contact_id: String,
    pub msg_id: String,
    pub received: u32,
    pub needed: u8,
}

pub struct XyzCore {
    seed: [u8; 32],
    ed_pk: [u8; 32],
    x_sk: [u8; 32],
    kid: Kid,
    inner: Mutex<Inner>,
}

/// Primer token de fragmento del texto que se deja leer, ya decodificado.
pub fn find_token(text: &str) -> Option<Vec<u8>> {
    let mut rest = text;
    while let Some(i) = rest.find(TOKEN) {
        let tail = &rest[i + TOKEN.len()..];
        let end = tail
            .bytes()
            .position(|c| !is_b64url(c))
            .unwrap_or(tail.len());
        if let Some(b) = b64url_decode(&tail[..end]) {
            if b.len() >= HEAD + 40 && (b[0] == 1 || b[0] == 2) {
                return Some(b);
            }
        }
        rest = tail;
    }
    None
}

impl XyzCore {
    pub fn from_seed(seed: [u8; 32]) -> XyzCore {
        let (ed_pk, x_sk, _) = sys::identity(&seed);
        XyzCore {
            seed,
            ed_pk,
            x_sk,
            kid: kid(&ed_pk),
            inner: Mutex::new(Inner::default()),
        }
    }

    fn lock(&self) -> std::sync::MutexGuard<'_, Inner> {
        self.inner.lock().unwrap_or_else(|e| e.into_inner())
    }

    pub fn export_secret(&self) -> Vec<u8> {
        self.seed.to_vec()
    }

    pub fn fingerprint(&self) -> String {
        fingerprint_of(&self.ed_pk)
    }

    pub fn pairing_qr(&self, name: &str, channels: &BTreeMap<String, String>) -> String {
        let ch = J::Obj(
            channels
                .iter()
                .map(|(k, v)| (k.clone(), J::Str(v.clone())))
                .collect(),
        );
        let j = J::Obj(vec![
            ("v".into(), J::Num("1".into())),
            ("name".into(), J::Str(name.into())),
            ("key".into(), J::Str(hex(&self.ed_pk))),
            ("ch".into(), ch),
        ]);
        b64url(to_string(&j).as_bytes())
    }

    pub fn add_contact(&self, id: &str, qr: &str) -> Result<String, Err> {
        let p = parse_pairing(qr)?;
        if p.ed_pk == self.ed_pk {
            return Err(Err::BadPairing);
        }
        let id = if id.is_empty() {
            hex(&kid(&p.ed_pk))
        } else {
            id.to_string()
        };
        let c = Contact {
            name: p.name,
            x_pk: sys::ed_to_x(&p.ed_pk).unwrap(),
            kid: kid(&p.ed_pk),
            ed_pk: p.ed_pk,
            channels: p.channels,
        };
        self.lock().contacts.insert(id.clone(), c);
        Ok(id)
    }

    pub fn contact_info(&self, id: &str) -> Option<(String, String, BTreeMap<String, String>)> {
        self.lock()
            .contacts
            .get(id)
            .map(|c| (c.name.clone(), fingerprint_of(&c.ed_pk), c.channels.clone()))
    }

    pub fn update_contact_channels(
        &self,
        id: &str,
        channels: BTreeMap<String, String>,
    ) -> Result<(), Err> {
        self.lock()
            .contacts
            .get_mut(id)
            .ok_or(Err::UnknownContact)?
            .channels = channels;
        Ok(())
    }

    pub fn remove_contact(&self, id: &str) -> bool {
        let mut g = self.lock();
        g.capable.remove(id);
        g.ratchets.remove(id);
        g.pings.retain(|p| p != id);
        g.pending.retain(|_, p| p.contact != id);
        g.contacts.remove(id).is_some()
    }

    pub fn set_max_jitter_ms(&self, ms: u32) {
        self.lock().jitter = ms;
    }

    pub fn set_peer_capable(&self, id: &str) {
        let mut g = self.lock();
        if g.capable.insert(id.to_string()) && !g.ratchets.contains_key(id) {
            g.pings.push(id.to_string());
        }
    }

    pub fn ratchet_active(&self, id: &str) -> bool {
        self.lock().ratchets.contains_key(id)
    }

    pub fn ratchet_state(&self, id: &str) -> Option<Vec<u8>> {
        self.lock().ratchets.get(id).map(Ratchet::to_bytes)
    }

    pub fn restore_ratchet(&self, id: &str, state: &[u8]) -> Result<(), Err> {
        let r = Ratchet::from_bytes(state)?;
        self.lock().ratchets.insert(id.to_string(), r);
        Ok(())
    }

    /// Contactos capaces cuyo ratchet aún no arrancó; cada uno se devuelve una sola vez.
    pub fn take_pings(&self) -> Vec<String> {
        let mut g = self.lock();
        let pings = std::mem::take(&mut g.pings);
        pings
            .into_iter()
            .filter(|p| g.contacts.contains_key(p) && !g.ratchets.contains_key(p))
            .collect()
    }

    pub fn completed_ids(&self) -> Vec<Vec<u8>> {
        self.lock().done_order.iter().cloned().collect()
    }

    pub fn restore_completed_ids(&self, ids: Vec<Vec<u8>>) {
        let mut g = self.lock();
        for id in ids {
            g.mark_done(id);
        }
    }

    /// Cadenas iniciales del ratchet con un contacto: (envío, recepción).
    fn initial_chains(&self, c: &Contact) -> Result<([u8; 32], [u8; 32]), Err> {
        let root = sys::shared_key(&c.x_pk, &self.x_sk)?;
        Ok((
            sys::sha256(&[b"xyz-ck", &root, &self.ed_pk]),
            sys::sha256(&[b"xyz-ck", &root, &c.ed_pk]),
        ))
    }

    fn new_ratchet(&self, c: &Contact) -> Result<Ratchet, Err> {
        let (send_ck, recv_ck) = self.initial_chains(c)?;
        Ok(Ratchet {
            send_n: 0,
            send_ck,
            recv_n: 0,
            recv_ck,
        })
    }

    pub fn send(
        &self,
        id: &str,
        text: &str,
        k: Option<u8>,
        allowed: &[String],
    ) -> Result<Vec<OutFragment>, Err> {
        let mut g = self.lock();
        let c = g.contacts.get(id).ok_or(Err::UnknownContact)?;
        let mut targets: Vec<(String, String)> = Vec::new();
        for ch in allowed {
            match c.channels.get(ch) {
                Some(a) if !a.trim().is_empty() && !targets.iter().any(|(t, _)| t == ch) => {
                    targets.push((ch.clone(), a.clone()))
                }
                _ => {}
            }
        }
        let n = targets.len();
        if n == 0 || n > 255 {
            return Err(Err::Invalid("ningún canal en común con el contacto".into()));
        }
        let k = k.unwrap_or(if n == 1 { 1 } else { 2 });
        if k == 0 || k as usize > n {
            return Err(Err::Invalid(format!("k={k} no válido para n={n}")));
        }
        let (x_pk, rkid) = (c.x_pk, c.kid);
        let v2 = g.capable.contains(id) || g.ratchets.contains_key(id);
        let (version, counter, key) = if v2 {
            let mut r = match g.ratchets.get(id) {
                Some(r) => r.clone(),
                None => self.new_ratchet(g.contacts.get(id).unwrap())?,
            };
            let (mk, next) = chain_step(&r.send_ck);
            let counter = r.send_n;
            r.send_ck = next;
            r.send_n = r.send_n.wrapping_add(1);
            g.ratchets.insert(id.to_string(), r);
            (2u8, counter, mk)
        } else {
            (1u8, 0, sys::shared_key(&x_pk, &self.x_sk)?)
        };
        let msg_id = sys::random(12);
        let ad = [
            &[version][..],
            &self.kid,
            &rkid,
            &msg_id,
            &counter.to_be_bytes(),
        ]
        .concat();
        let ct = sys::aead_seal(&key, text.as_bytes(), &ad)?;
        let jitter = g.jitter;
        Ok(split(&ct, k, n as u8)
            .into_iter()
            .zip(targets)
            .enumerate()
            .map(|(i, (share, (channel, address)))| {
                let frag = [&ad[..], &[k, n as u8, i as u8 + 1], &share].concat();
                OutFragment {
                    channel,
                    address,
                    text: format!("{TOKEN}{}", b64url(&frag)),
                    delay_ms: sys::uniform(jitter),
                    version,
                }
            })
            .collect())
    }

    pub fn receive(
        &self,
        hint: Option<&str>,
        text: &str,
        now: u64,
    ) -> Result<Option<Received>, Err> {
        let b = find_token(text)
            .ok_or_else(|| Err::BadFragment("no hay ningún fragmento XYZ".into()))?;
        let (ad, k, n, x, share) = (&b[..AD], b[33], b[34], b[35], &b[HEAD..]);
        let skid: Kid = b[1..9].try_into().unwrap();
        let msg_id: [u8; 12] = b[17..29].try_into().unwrap();
        let counter = u32::from_be_bytes(b[29..33].try_into().unwrap());
        let mut g = self.lock();
        let cid = match hint.filter(|h| g.contacts.get(*h).is_some_and(|c| c.kid == skid)) {
            Some(h) => h.to_string(),
            None => g
                .contacts
                .iter()
                .find(|(_, c)| c.kid == skid)
                .map(|(id, _)| id.clone())
                .ok_or(Err::UnknownContact)?,
        };
        if b[9..17] != self.kid {
            return Err(Err::BadFragment(
                "el fragmento es para otro destinatario".into(),
            ));
        }
        if k == 0 || k > n || x == 0 || x > n {
            return Err(Err::BadFragment("cabecera de fragmento no válida".into()));
        }
        if g.done.contains(&msg_id[..]) {
            return Err(Err::Replay);
        }
        let p = g.pending.entry(msg_id).or_insert_with(|| Pending {
            contact: cid.clone(),
            ad: ad.to_vec(),
            k,
            first: now,
            shares: BTreeMap::new(),
        });
        if p.contact != cid
            || p.ad != ad
            || p.k != k
            || p.shares
                .values()
                .next()
                .is_some_and(|s| s.len() != share.len())
        {
            return Err(Err::BadFragment(
                "fragmento incoherente con los anteriores".into(),
            ));
        }
        p.shares.entry(x).or_insert_with(|| share.to_vec());
        if p.shares.len() < k as usize {
            return Ok(None);
        }
        let p = g.pending.remove(&msg_id).unwrap();
        let shares: Vec<(u8, &[u8])> = p
            .shares
            .iter()
            .take(k as usize)
            .map(|(x, s)| (*x, s.as_slice()))
            .collect();
        let ct = combine(&shares);
        let version = b[0];
        // Completo: sus fragmentos siguientes son repeticiones, se descifre o no.
        g.mark_done(msg_id.to_vec());
        let c = g.contacts.get(&cid).unwrap();
        let plain = if version == 1 {
            sys::aead_open(&sys::shared_key(&c.x_pk, &self.x_sk)?, &ct, ad)?
        } else {
            // Se avanza desde el estado guardado si el contador es nuevo; si no, desde el inicio.
            let mut r = match g.ratchets.get(&cid) {
                Some(r) => r.clone(),
                None => self.new_ratchet(c)?,
            };
            let (mut ck, mut at) = if counter >= r.recv_n {
                (r.recv_ck, r.recv_n)
            } else {
                (self.initial_chains(c)?.1, 0)
            };
            if counter - at > MAX_STEPS {
                return Err(Err::Crypto("contador de ratchet fuera de rango".into()));
            }
            while at < counter {
                ck = chain_step(&ck).1;
                at += 1;
            }
            let (mk, next) = chain_step(&ck);
            let plain = sys::aead_open(&mk, &ct, ad)?;
            if counter >= r.recv_n {
                r.recv_ck = next;
                r.recv_n = counter.wrapping_add(1);
            }
            g.ratchets.insert(cid.clone(), r);
            plain
        };
        Ok(Some(Received {
            contact_id: cid,
            msg_id: hex(&msg_id),
            text: String::from_utf8_lossy(&plain).into_owned(),
            version,
        }))
    }

    pub fn expire(&self, now: u64, ttl: u64) -> Vec<Expired> {
        let mut g = self.lock();
        let old: Vec<[u8; 12]> = g
            .pending
            .iter()
            .filter(|(_, p)| now.saturating_sub(p.first) > ttl)
            .map(|(id, _)| *id)
            .collect();
        old.into_iter()
            .map(|id| {
                let p = g.pending.remove(&id).unwrap();
                Expired {
                    contact_id: p.contact,
                    msg_id: hex(&id),
                    received: p.shares.len() as u32,
                    needed: p.k,
                }
            })
            .collect()
    }
}
