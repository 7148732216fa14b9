// Codificaciones: el formato de los búferes de uniffi (big-endian), base64url, hex y un JSON mínimo.

use std::collections::BTreeMap;

use crate::Err;

/// Escritor con el formato de uniffi: enteros big-endian, cadenas y bytes con longitud i32.
#[derive(Default)]
pub struct W(pub Vec<u8>);

impl W {
    pub fn u8(&mut self, v: u8) -> &mut Self {
        self.0.push(v);
        self
    }
    pub fn u32(&mut self, v: u32) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn bytes(&mut self, v: &[u8]) -> &mut Self {
        self.u32(v.len() as u32);
        self.0.extend_from_slice(v);
        self
    }
    pub fn str(&mut self, v: &str) -> &mut Self {
        self.bytes(v.as_bytes())
    }
    pub fn map(&mut self, m: &BTreeMap<String, String>) -> &mut Self {
        self.u32(m.len() as u32);
        for (k, v) in m {
            self.str(k).str(v);
        }
        self
    }
}

/// Lector del mismo formato.
pub struct R<'a>(pub &'a [u8], pub usize);

fn bad() -> Err {
    Err::Invalid("datos mal formados".into())
}

impl<'a> R<'a> {
    pub fn take(&mut self, n: usize) -> Result<&'a [u8], Err> {
        let end = self
            .1
            .checked_add(n)
            .filter(|e| *e <= self.0.len())
            .ok_or_else(bad)?;
        let s = &self.0[self.1..end];
        self.1 = end;
        Ok(s)
    }
    pub fn u8(&mut self) -> Result<u8, Err> {
        Ok(self.take(1)?[0])
    }
    pub fn u32(&mut self) -> Result<u32, Err> {
        Ok(u32::from_be_bytes(self.take(4)?.try_into().unwrap()))
    }
    pub fn count(&mut self) -> Result<usize, Err> {
        let n = self.u32()? as i32;
        if n < 0 {
            Err(bad())
        } else {
            Ok(n as usize)
        }
    }
    pub fn bytes(&mut self) -> Result<Vec<u8>, Err> {
        let n = self.count()?;
        Ok(self.take(n)?.to_vec())
    }
    pub fn str(&mut self) -> Result<String, Err> {
        String::from_utf8(self.bytes()?).map_err(|_| bad())
    }
    pub fn opt_str(&mut self) -> Result<Option<String>, Err> {
        Ok(if self.u8()? == 0 {
            None
        } else {
            Some(self.str()?)
        })
    }
    pub fn opt_u8(&mut self) -> Result<Option<u8>, Err> {
        Ok(if self.u8()? == 0 {
            None
        } else {
            Some(self.u8()?)
        })
    }
    pub fn list_str(&mut self) -> Result<Vec<String>, Err> {
        (0..self.count()?).map(|_| self.str()).collect()
    }
    pub fn list_bytes(&mut self) -> Result<Vec<Vec<u8>>, Err> {
        (0..self.count()?).map(|_| self.bytes()).collect()
    }
    pub fn map(&mut self) -> Result<BTreeMap<String, String>, Err> {
        (0..self.count()?)
            .map(|_| Ok((self.str()?, self.str()?)))
            .collect()
    }
}

// --- base64url sin relleno ---

const B64: &[u8; 64] = b"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

pub fn b64url(data: &[u8]) -> String {
    let mut out = String::with_capacity(data.len() * 4 / 3 + 3);
    for c in data.chunks(3) {
        let n = (c[0] as u32) << 16
            | (*c.get(1).unwrap_or(&0) as u32) << 8
            | *c.get(2).unwrap_or(&0) as u32;
        for i in 0..=c.len() {
            out.push(B64[(n >> (18 - 6 * i) & 63) as usize] as char);
        }
    }
    out
}

pub fn is_b64url(c: u8) -> bool {
    c.is_ascii_alphanumeric() || c == b'-' || c == b'_'
}

pub fn b64url_decode(s: &str) -> Option<Vec<u8>> {
    let s = s.trim_end_matches('=');
    if s.len() % 4 == 1 {
        return None;
    }
    let mut out = Vec::with_capacity(s.len() * 3 / 4);
    let (mut acc, mut bits) = (0u32, 0);
    for c in s.bytes() {
        let v = B64.iter().position(|x| *x == c)? as u32;
        acc = acc << 6 | v;
        bits += 6;
        if bits >= 8 {
            bits -= 8;
            out.push((acc >> bits) as u8);
        }
    }
    Some(out)
}

pub fn hex(data: &[u8]) -> String {
    data.iter().map(|b| format!("{b:02x}")).collect()
}

pub fn unhex(s: &str) -> Option<Vec<u8>> {
    if s.len() % 2 != 0 || !s.is_ascii() {
        return None;
    }
    (0..s.len())
        .step_by(2)
        .map(|i| u8::from_str_radix(&s[i..i + 2], 16).ok())
        .collect()
}

// --- JSON mínimo ---

#[derive(Debug, Clone, PartialEq)]
pub enum J {
    Null,
    Bool(bool),
    Num(String),
    Str(String),
    Arr(Vec<J>),
    Obj(Vec<(String, J)>),
}

impl J {
    pub fn get(&self, key: &str) -> Option<&J> {
        match self {
            J::Obj(v) => v.iter().find(|(k, _)| k == key).map(|(_, x)| x),
            _ => None,
        }
    }
    pub fn as_str(&self) -> Option<&str> {
        match self {
            J::Str(s) => Some(s),
            _ => None,
        }
    }
}

pub fn parse(s: &str) -> Option<J> {
    let mut p = P(s.as_bytes(), 0);
    let v = p.value()?;
    p.ws();
    (p.1 == s.len()).then_some(v)
}

struct P<'a>(&'a [u8], usize);

impl P<'_> {
    fn ws(&mut self) {
        while self.1 < self.0.len() && self.0[self.1].is_ascii_whitespace() {
            self.1 += 1;
        }
    }
    fn eat(&mut self, c: u8) -> bool {
        self.ws();
        let ok = self.0.get(self.1) == Some(&c);
        if ok {
            self.1 += 1;
        }
        ok
    }
    fn lit(&mut self, w: &str, v: J) -> Option<J> {
        self.0[self.1..].starts_with(w.as_bytes()).then(|| {
            self.1 += w.len();
            v
        })
    }
    fn value(&mut self) -> Option<J> {
        self.ws();
        match *self.0.get(self.1)? {
            b'{' => {
                self.1 += 1;
                let mut v = Vec::new();
                if self.eat(b'}') {
                    return Some(J::Obj(v));
                }
                loop {
                    self.ws();
                    let k = self.string()?;
                    if !self.eat(b':') {
                        return None;
                    }
                    v.push((k, self.value()?));
                    if self.eat(b'}') {
                        return Some(J::Obj(v));
                    }
                    if !self.eat(b',') {
                        return None;
                    }
                }
            }
            b'[' => {
                self.1 += 1;
                let mut v = Vec::new();
                if self.eat(b']') {
                    return Some(J::Arr(v));
                }
                loop {
                    v.push(self.value()?);
                    if self.eat(b']') {
                        return Some(J::Arr(v));
                    }
                    if !self.eat(b',') {
                        return None;
                    }
                }
            }
            b'"' => self.string().map(J::Str),
            b't' => self.lit("true", J::Bool(true)),
            b'f' => self.lit("false", J::Bool(false)),
            b'n' => self.lit("null", J::Null),
            _ => {
                let st = self.1;
                while self.1 < self.0.len()
                    && matches!(
                        self.0[self.1],
                        b'0'..=b'9' | b'-' | b'+' | b'.' | b'e' | b'E'
                    )
                {
                    self.1 += 1;
                }
                let n = std::str::from_utf8(&self.0[st..self.1]).ok()?;
                n.parse::<f64>().ok().map(|_| J::Num(n.to_string()))
            }
        }
    }
    fn hex4(&mut self) -> Option<u32> {
        let h = std::str::from_utf8(self.0.get(self.1..self.1 + 4)?).ok()?;
        self.1 += 4;
        u32::from_str_radix(h, 16).ok()
    }
    fn string(&mut self) -> Option<String> {
        if self.0.get(self.1) != Some(&b'"') {
            return None;
        }
        self.1 += 1;
        let mut out = Vec::new();
        loop {
            let c = *self.0.get(self.1)?;
            self.1 += 1;
            match c {
                b'"' => return String::from_utf8(out).ok(),
                b'\\' => {
                    let e = *self.0.get(self.1)?;
                    self.1 += 1;
                    let ch = match e {
                        b'n' => '\n',
                        b't' => '\t',
                        b'r' => '\r',
                        b'b' => '\u{8}',
                        b'f' => '\u{c}',
                        b'/' | b'\\' | b'"' => e as char,
                        b'u' => {
                            let mut u = self.hex4()?;
                            if (0xD800..0xDC00).contains(&u) && self.0[self.1..].starts_with(b"\\u")
                            {
                                self.1 += 2;
                                let lo = self.hex4()?;
                                u = 0x10000
                                    + ((u - 0xD800) << 10)
                                    + (lo.wrapping_sub(0xDC00) & 0x3FF);
                            }
                            char::from_u32(u).unwrap_or('\u{FFFD}')
                        }
                        _ => return None,
                    };
                    out.extend_from_slice(ch.encode_utf8(&mut [0; 4]).as_bytes());
                }
                _ => out.push(c),
            }
        }
    }
}

/// Cadena JSON con los escapes de NIP-01 (\n \" \\ \r \t \b \f; el resto de controles como \u00xx).
pub fn jstr(out: &mut String, s: &str) {
    out.push('"');
    for c in s.chars() {
        match c {
            '\n' => out.push_str("\\n"),
            '"' => out.push_str("\\\""),
            '\\' => out.push_str("\\\\"),
            '\r' => out.push_str("\\r"),
            '\t' => out.push_str("\\t"),
            '\u{8}' => out.push_str("\\b"),
            '\u{c}' => out.push_str("\\f"),
            c if (c as u32) < 0x20 => out.push_str(&format!("\\u{:04x}", c as u32)),
            c => out.push(c),
        }
    }
    out.push('"');
}

/// JSON compacto, sin espacios.
pub fn write(out: &mut String, v: &J) {
    match v {
        J::Null => out.push_str("null"),
        J::Bool(b) => out.push_str(if *b { "true" } else { "false" }),
        J::Num(n) => out.push_str(n),
        J::Str(s) => jstr(out, s),
        J::Arr(a) => {
            out.push('[');
            for (i, x) in a.iter().enumerate() {
                if i > 0 {
                    out.push(',');
                }
                write(out, x);
            }
            out.push(']');
        }
        J::Obj(o) => {
            out.push('{');
            for (i, (k, x)) in o.iter().enumerate() {
                if i > 0 {
                    out.push(',');
                }
                jstr(out, k);
                out.push(':');
                write(out, x);
            }
            out.push('}');
        }
    }
}

pub fn to_string(v: &J) -> String {
    let mut s = String::new();
    write(&mut s, v);
    s
}
