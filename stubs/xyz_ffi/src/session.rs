// Red Session de sustitución: cliente HTTP/1.1 mínimo sobre TcpStream hacia el nodo que da
// la variable de entorno XYZ_SESSION_NODE (p. ej. "http://127.0.0.1:8787").
//   POST {nodo}/session/send  {"from":..,"to":..,"text":..}
//   GET  {nodo}/session/poll?id=<id>&last=<hash> -> {"messages":[{"from","text","hash"}],"last":..}

use std::io::{Read, Write};
use std::net::{TcpStream, ToSocketAddrs};
use std::time::Duration;

use crate::codec::{hex, jstr, parse, J};
use crate::{sys, Err};

fn net(msg: String) -> Err {
    Err::Invalid(format!("nodo de Session: {msg}"))
}

/// "05" + la pública X25519 de la semilla en hex.
pub fn session_id(seed: &[u8]) -> Result<String, Err> {
    Ok(format!(
        "05{}",
        hex(&sys::scalarmult_base(&sys::arr32(
            seed,
            "semilla de Session"
        )?))
    ))
}

fn http(method: &str, path: &str, body: &str) -> Result<String, Err> {
    let node = std::env::var("XYZ_SESSION_NODE")
        .map_err(|_| net("XYZ_SESSION_NODE no está definida".into()))?;
    let rest = node
        .trim()
        .strip_prefix("http://")
        .ok_or_else(|| net(format!("URL no admitida: {node}")))?;
    let (hostport, prefix) = rest
        .split_once('/')
        .map(|(h, p)| (h, format!("/{}", p.trim_end_matches('/'))))
        .unwrap_or((rest, String::new()));
    let (host, port) = match hostport.rsplit_once(':') {
        Some((h, p)) if !p.contains(']') => (
            h,
            p.parse::<u16>()
                .map_err(|_| net(format!("puerto no válido: {p}")))?,
        ),
        _ => (hostport, 80),
    };
    let host = host.trim_start_matches('[').trim_end_matches(']');
    let addrs = (host, port)
        .to_socket_addrs()
        .map_err(|e| net(e.to_string()))?;
    let mut last = net(format!("no se pudo resolver {host}"));
    let mut sock = None;
    for a in addrs {
        match TcpStream::connect_timeout(&a, Duration::from_secs(10)) {
            Ok(s) => {
                sock = Some(s);
                break;
            }
            Err(e) => last = net(e.to_string()),
        }
    }
    let mut sock = sock.ok_or(last)?;
    sock.set_read_timeout(Some(Duration::from_secs(30))).ok();
    sock.set_write_timeout(Some(Duration::from_secs(30))).ok();
    let req = format!(
        "{method} {prefix}{path} HTTP/1.1\r\nHost: {hostport}\r\nConnection: close\r\nAccept: application/json\r\n\
         Content-Type: application/json\r\nContent-Length: {}\r\n\r\n{body}",
        body.len()
    );
    sock.write_all(req.as_bytes())
        .map_err(|e| net(e.to_string()))?;
    let mut resp = Vec::new();
    sock.read_to_end(&mut resp)
        .map_err(|e| net(e.to_string()))?;
    let split = resp
        .windows(4)
        .position(|w| w == b"\r\n\r\n")
        .ok_or_else(|| net("respuesta incompleta".into()))?;
    let head = String::from_utf8_lossy(&resp[..split]).to_string();
    let mut data = resp[split + 4..].to_vec();
    let code = head.split_whitespace().nth(1).unwrap_or("");
    let header = |name: &str| {
        head.lines().skip(1).find_map(|l| {
            let (k, v) = l.split_once(':')?;
            k.trim()
                .eq_ignore_ascii_case(name)
                .then(|| v.trim().to_ascii_lowercase())
        })
    };
    if header("transfer-encoding").is_some_and(|v| v.contains("chunked")) {
        data = dechunk(&data).ok_or_else(|| net("cuerpo troceado mal formado".into()))?;
    } else if let Some(n) = header("content-length").and_then(|v| v.parse::<usize>().ok()) {
        data.truncate(n);
    }
    if code != "200" {
        return Err(net(format!("HTTP {code}")));
    }
    String::from_utf8(data).map_err(|_| net("respuesta no UTF-8".into()))
}

fn dechunk(mut d: &[u8]) -> Option<Vec<u8>> {
    let mut out = Vec::new();
    loop {
        let eol = d.windows(2).position(|w| w == b"\r\n")?;
        let size = std::str::from_utf8(&d[..eol])
            .ok()?
            .split(';')
            .next()?
            .trim()
            .to_string();
        let n = usize::from_str_radix(&size, 16).ok()?;
        d = &d[eol + 2..];
        if n == 0 {
            return Some(out);
        }
        out.extend_from_slice(d.get(..n)?);
        d = d.get(n + 2..)?;
    }
}

fn enc(s: &str) -> String {
    s.bytes()
        .map(|b| {
            if b.is_ascii_alphanumeric() || b"-._~".contains(&b) {
                (b as char).to_string()
            } else {
                format!("%{b:02X}")
            }
        })
        .collect()
}

pub fn send(seed: &[u8], to: &str, text: &str) -> Result<(), Err> {
    let mut body = String::from("{\"from\":");
    jstr(&mut body, &session_id(seed)?);
    body.push_str(",\"to\":");
    jstr(&mut body, to);
    body.push_str(",\"text\":");
    jstr(&mut body, text);
    body.push('}');
    http("POST", "/session/send", &body).map(|_| ())
}

/// Mensajes nuevos desde `last` como (from, text) y el hash del más reciente.
pub fn poll(seed: &[u8], last: Option<String>) -> Result<(Vec<(String, String)>, String), Err> {
    let last = last.unwrap_or_default();
    let path = format!(
        "/session/poll?id={}&last={}",
        enc(&session_id(seed)?),
        enc(&last)
    );
    let j = parse(&http("GET", &path, "")?).ok_or_else(|| net("JSON no válido".into()))?;
    let msgs = match j.get("messages") {
        Some(J::Arr(a)) => a
            .iter()
            .filter_map(|m| {
                Some((
                    m.get("from")?.as_str()?.to_string(),
                    m.get("text")?.as_str()?.to_string(),
                ))
            })
            .collect(),
        _ => Vec::new(),
    };
    let newest = j
        .get("last")
        .and_then(J::as_str)
        .map(str::to_string)
        .unwrap_or(last);
    Ok((msgs, newest))
}
