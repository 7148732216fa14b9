// Sustituto local (stand-in) de los servidores que usan los canales de XYZ, escrito a partir de las
// llamadas de los adaptadores (src/main/java/com/xyz/app/channels). Por HTTPS en :443, según la
// cabecera Host: ntfy.sh, los relés Nostr relay.damus.io, nos.lol y relay.primal.net (WebSocket),
// *.supabase.co, matrix.org, mastodon.social, bsky.social, discord.com, api.telegram.org y
// api.github.com; por HTTP en :8787, la red Session del núcleo (XYZ_SESSION_NODE).
// Estado en memoria; cualquier token o contraseña da un usuario. Lo arranca stubs/start.sh.
import https from 'node:https'
import http from 'node:http'
import crypto from 'node:crypto'
import fs from 'node:fs'
import { isUtf8 } from 'node:buffer'
import { WebSocketServer } from 'ws'
import { schnorr } from '@noble/curves/secp256k1.js'

const RUN = process.env.XYZ_STUBS_RUN ?? new URL('../run', import.meta.url).pathname
const IP = process.env.XYZ_STUBS_IP ?? '127.0.0.1'
const now = () => Math.floor(Date.now() / 1000)
const iso = (ms = Date.now()) => new Date(ms).toISOString()
const sha = s => crypto.createHash('sha256').update(s).digest('hex')
const rnd = (n, abc = 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789') =>
  Array.from(crypto.randomBytes(n), b => abc[b % abc.length]).join('')
// Los contadores empiezan en la hora actual: los cursores que guardan los clientes siguen valiendo
// tras reiniciar el sustituto.
let seq = Date.now() * 1000
const nextId = () => String(++seq)

function send (res, code, body, headers = {}) {
  if (res.headersSent) return
  const txt = body === undefined ? '' : JSON.stringify(body)
  res.writeHead(code, body === undefined ? headers : { 'content-type': 'application/json; charset=utf-8', ...headers })
  res.end(txt)
}
const json = raw => { try { const v = JSON.parse(raw.toString() || '{}'); return v && typeof v === 'object' ? v : {} } catch { return {} } }
// Parámetros de la consulta más los del cuerpo (JSON o formulario).
function params (req, url, raw) {
  const p = Object.fromEntries(url.searchParams)
  if ((req.headers['content-type'] ?? '').includes('form')) Object.assign(p, Object.fromEntries(new URLSearchParams(raw.toString())))
  else Object.assign(p, json(raw))
  return p
}
const bearer = req => (req.headers.authorization ?? '').replace(/^(Bearer|token|Bot)\s+/i, '').trim()

// Espera larga: wait() termina con ring(), al pasar ms o si el cliente cierra.
class Bell {
  w = new Set()
  ring () { for (const f of [...this.w]) f() }
  wait (ms, res) {
    return new Promise(resolve => {
      const done = () => { clearTimeout(t); this.w.delete(done); res.off('close', done); resolve() }
      const t = setTimeout(done, ms)
      this.w.add(done); res.on('close', done)
    })
  }
}

// ---------------------------------------------------------------- ntfy.sh
const ntfyMsgs = new Map() // topic -> mensajes (caché de 12 h)
const ntfySubs = new Map() // topic -> respuestas abiertas de /json
const ntfyFiles = new Map() // id -> { data, expires }

function ntfy (req, res, url, raw, host) {
  const p = url.pathname
  let m = p.match(/^\/file\/([A-Za-z0-9]+)(\.\w+)?$/)
  if (m && req.method === 'GET') {
    const f = ntfyFiles.get(m[1])
    if (!f || f.expires < now()) return send(res, 404, { code: 40401, http: 404, error: 'page not found' })
    res.writeHead(200, { 'content-type': 'application/octet-stream', 'content-length': f.data.length })
    return res.end(f.data)
  }
  if (!(m = p.match(/^\/([-_A-Za-z0-9]{1,64})(\/json)?$/))) return send(res, 404, { code: 40401, http: 404, error: 'page not found' })
  const topic = m[1]
  const list = (ntfyMsgs.get(topic) ?? []).filter(e => e.time > now() - 43200)
  ntfyMsgs.set(topic, list)
  if ((req.method === 'POST' || req.method === 'PUT') && !m[2]) {
    const ev = { id: rnd(12), time: now(), expires: now() + 43200, event: 'message', topic }
    const name = req.headers.filename ?? req.headers['x-filename'] ?? url.searchParams.get('filename')
    if (name != null || !isUtf8(raw) || raw.length > 4096) {
      if (raw.length > 15 * 1024 * 1024) return send(res, 413, { code: 41301, http: 413, error: 'attachment too large' })
      const fname = name || 'attachment.bin'
      const ext = (fname.match(/\.\w+$/) ?? [''])[0]
      ntfyFiles.set(ev.id, { data: raw, expires: now() + 10800 })
      ev.attachment = { name: fname, type: 'application/octet-stream', size: raw.length, expires: now() + 10800, url: `https://${host}/file/${ev.id}${ext}` }
      ev.message = req.headers.message ?? `You received a file: ${fname}`
    } else ev.message = raw.toString() || 'triggered'
    list.push(ev)
    for (const r of ntfySubs.get(topic) ?? []) r.write(JSON.stringify(ev) + '\n')
    return send(res, 200, ev)
  }
  if (req.method !== 'GET' || !m[2]) return send(res, 405, { code: 40501, http: 405, error: 'method not allowed' })
  // since: "all", un id, una marca unix o una duración (12h, 30m…); sin since, nada de la caché.
  const since = url.searchParams.get('since')
  const dur = since?.match(/^(\d+)([smhd])$/)
  let old = []
  if (since === 'all') old = list
  else if (dur) old = list.filter(e => e.time >= now() - dur[1] * { s: 1, m: 60, h: 3600, d: 86400 }[dur[2]])
  else if (/^\d+$/.test(since ?? '')) old = list.filter(e => e.time >= Number(since))
  else if (since) old = list.slice(list.findIndex(e => e.id === since) + 1)
  res.writeHead(200, { 'content-type': 'application/x-ndjson; charset=utf-8', 'cache-control': 'no-cache' })
  const poll = ['1', 'yes', 'true'].includes(url.searchParams.get('poll'))
  if (!poll) res.write(JSON.stringify({ id: rnd(12), time: now(), event: 'open', topic }) + '\n')
  for (const e of old) res.write(JSON.stringify(e) + '\n')
  if (poll) return res.end()
  const subs = ntfySubs.get(topic) ?? new Set()
  ntfySubs.set(topic, subs.add(res))
  const ka = setInterval(() => res.write(JSON.stringify({ id: rnd(12), time: now(), event: 'keepalive', topic }) + '\n'), 30000)
  res.on('close', () => { clearInterval(ka); subs.delete(res) })
}

// ---------------------------------------------------------------- relés Nostr (NIP-01, NIP-09)
const RELAYS = ['relay.damus.io', 'nos.lol', 'relay.primal.net']
const relays = new Map() // host -> { events: Map(id -> evento), conns: Set }

function nostrError (e) {
  const hex = (s, n) => typeof s === 'string' && new RegExp(`^[0-9a-f]{${n}}$`).test(s)
  if (!e || !hex(e.id, 64) || !hex(e.pubkey, 64) || !hex(e.sig, 128) || !Number.isInteger(e.kind) ||
    !Number.isInteger(e.created_at) || typeof e.content !== 'string' || !Array.isArray(e.tags) ||
    !e.tags.every(t => Array.isArray(t) && t.every(x => typeof x === 'string'))) return 'invalid: malformed event'
  if (sha(JSON.stringify([0, e.pubkey, e.created_at, e.kind, e.tags, e.content])) !== e.id) return 'invalid: bad event id'
  try {
    if (!schnorr.verify(Buffer.from(e.sig, 'hex'), Buffer.from(e.id, 'hex'), Buffer.from(e.pubkey, 'hex'))) return 'invalid: bad signature'
  } catch { return 'invalid: bad signature' }
  return null
}
const nostrMatch = (f, e) =>
  (!f.ids || f.ids.includes(e.id)) && (!f.authors || f.authors.includes(e.pubkey)) &&
  (!f.kinds || f.kinds.includes(e.kind)) && (f.since == null || e.created_at >= f.since) &&
  (f.until == null || e.created_at <= f.until) &&
  Object.keys(f).every(k => !/^#.$/.test(k) || e.tags.some(t => t[0] === k[1] && f[k].includes(t[1])))

function nostrConn (ws, host) {
  const r = relays.get(host) ?? { events: new Map(), conns: new Set() }
  relays.set(host, r)
  const me = { subs: new Map(), out: m => ws.send(JSON.stringify(m)) }
  r.conns.add(me)
  ws.on('close', () => r.conns.delete(me))
  ws.on('message', data => {
    let msg
    try { msg = JSON.parse(data) } catch { return me.out(['NOTICE', 'error: bad JSON']) }
    try { nostrMsg(r, me, msg) } catch { me.out(['NOTICE', 'error: bad message']) }
  })
}

function nostrMsg (r, me, msg) {
  const [type, ...a] = Array.isArray(msg) ? msg : []
  if (type === 'EVENT') {
    const ev = a[0]
    const err = nostrError(ev)
    if (err) return me.out(['OK', ev?.id ?? '', false, err])
    if (r.events.has(ev.id)) return me.out(['OK', ev.id, true, 'duplicate: already have this event'])
    r.events.set(ev.id, ev)
    if (ev.kind === 5) {
      for (const t of ev.tags) if (t[0] === 'e' && r.events.get(t[1])?.pubkey === ev.pubkey) r.events.delete(t[1])
    }
    me.out(['OK', ev.id, true, ''])
    for (const c of r.conns) for (const [sid, fs] of c.subs) if (fs.some(f => nostrMatch(f, ev))) c.out(['EVENT', sid, ev])
  } else if (type === 'REQ' && typeof a[0] === 'string') {
    const [sid, ...fs] = a
    if (!fs.every(f => f && typeof f === 'object')) return me.out(['CLOSED', sid, 'invalid: bad filter'])
    me.subs.set(sid, fs)
    const all = [...r.events.values()].sort((x, y) => y.created_at - x.created_at)
    const hits = new Set(fs.flatMap(f => all.filter(e => nostrMatch(f, e)).slice(0, f.limit ?? 500)))
    for (const e of hits) me.out(['EVENT', sid, e])
    me.out(['EOSE', sid])
  } else if (type === 'CLOSE') me.subs.delete(a[0])
  else me.out(['NOTICE', 'error: unknown message'])
}

// ---------------------------------------------------------------- *.supabase.co (rpc xyz_put / xyz_take)
const sbRows = new Map() // host -> [{ inbox, body, t }]

function supabase (req, res, url, raw, host) {
  const m = url.pathname.match(/^\/rest\/v1\/rpc\/(\w+)$/)
  if (!req.headers.apikey) return send(res, 401, { message: 'No API key found in request', hint: 'No `apikey` request header or url param was found.' })
  const a = json(raw)
  const fn = m?.[1]
  const ok = req.method === 'POST' && typeof a.p_inbox === 'string' &&
    ((fn === 'xyz_put' && typeof a.p_body === 'string') || fn === 'xyz_take')
  if (!ok) return send(res, 404, { code: 'PGRST202', message: `Could not find the function public.${fn} in the schema cache` })
  const len = s => [...s].length
  const rows = sbRows.get(host) ?? []
  if (fn === 'xyz_put') {
    if (len(a.p_body) >= 4000) return send(res, 400, { code: '23514', message: 'new row for relation "xyz_inbox" violates check constraint "xyz_inbox_body_check"' })
    if (len(a.p_inbox) >= 32) rows.push({ inbox: a.p_inbox, body: a.p_body, t: Date.now() })
    sbRows.set(host, rows.filter(r => r.t > Date.now() - 2 * 86400000))
    return send(res, 204)
  }
  const mine = len(a.p_inbox) >= 32 ? rows.filter(r => r.inbox === a.p_inbox) : []
  sbRows.set(host, rows.filter(r => !mine.includes(r)))
  send(res, 200, mine.map(r => r.body))
}

// ---------------------------------------------------------------- matrix.org (API cliente-servidor v3)
const mx = { tokens: new Map(), rooms: new Map(), txns: new Map(), pos: Date.now(), bell: new Bell() }
const mxErr = (res, code, errcode, error) => send(res, code, { errcode, error })

function mxEvent (room, sender, type, content, stateKey, extra = {}) {
  const ev = { type, room_id: room.id, sender, content, origin_server_ts: Date.now(), event_id: '$' + rnd(32), unsigned: {}, ...extra }
  if (stateKey !== undefined) {
    ev.state_key = stateKey
    room.state.set(type + '|' + stateKey, ev)
  }
  room.events.push({ pos: ++mx.pos, ev })
  mx.bell.ring()
  return ev
}
const membership = (room, u) => room.state.get('m.room.member|' + u)?.content.membership

function mxSync (me, since, limit) {
  const join = {}
  const invite = {}
  for (const room of mx.rooms.values()) {
    const mem = membership(room, me)
    if (mem !== 'invite' && mem !== 'join') continue
    const fresh = since == null || room.events.findLast(x => x.ev.type === 'm.room.member' && x.ev.state_key === me).pos > since
    if (mem === 'invite' && fresh) {
      const events = [...room.state.values()].filter(e => e.type !== 'm.room.member' || e.state_key === me)
        .map(({ type, state_key, sender, content }) => ({ type, state_key, sender, content }))
      invite[room.id] = { invite_state: { events } }
    }
    if (mem !== 'join') continue
    const evs = room.events.filter(x => fresh || x.pos > since)
    if (!evs.length) continue
    const shown = limit > 0 ? evs.slice(-limit) : []
    join[room.id] = {
      timeline: { events: shown.map(x => x.ev), limited: shown.length < evs.length, prev_batch: 's' + (evs[0].pos - 1) },
      state: { events: [] }, ephemeral: { events: [] }, account_data: { events: [] },
    }
  }
  return { join, invite, leave: {} }
}

async function matrix (req, res, url, raw, host) {
  const seg = url.pathname.split('/').filter(Boolean).map(decodeURIComponent)
  if (seg[0] !== '_matrix' || seg[1] !== 'client' || !['v3', 'r0'].includes(seg[2])) return mxErr(res, 404, 'M_UNRECOGNIZED', 'Unrecognized request')
  const [op, ...rest] = seg.slice(3)
  const body = json(raw)
  if (op === 'login' && req.method === 'POST') {
    const user = String(body.identifier?.user ?? body.user ?? '').replace(/^@/, '').replace(/:.*$/, '').toLowerCase()
    if (body.type !== 'm.login.password' || !user || typeof body.password !== 'string') return mxErr(res, 400, 'M_UNKNOWN', 'Bad login type or missing fields')
    const token = 'syt_' + rnd(40)
    const userId = `@${user}:${host}`
    mx.tokens.set(token, userId)
    return send(res, 200, { user_id: userId, access_token: token, device_id: rnd(10, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'), home_server: host })
  }
  const token = bearer(req) || url.searchParams.get('access_token')
  if (!token) return mxErr(res, 401, 'M_MISSING_TOKEN', 'Missing access token')
  const me = mx.tokens.get(token)
  if (!me) return mxErr(res, 401, 'M_UNKNOWN_TOKEN', 'Unknown access token')
  const joined = room => room && membership(room, me) === 'join'

  if (op === 'sync' && req.method === 'GET') {
    const since = url.searchParams.has('since') ? Number(url.searchParams.get('since').slice(1)) : null
    let limit = 10
    try { limit = JSON.parse(url.searchParams.get('filter') ?? '{}').room?.timeline?.limit ?? 10 } catch {}
    const end = Date.now() + Math.min(Number(url.searchParams.get('timeout') ?? 0), 60000)
    for (;;) {
      const pos = mx.pos
      const rooms = mxSync(me, since, limit)
      if (since == null || Object.keys(rooms.join).length || Object.keys(rooms.invite).length || Date.now() >= end || res.destroyed) {
        return send(res, 200, { next_batch: 's' + pos, rooms, account_data: { events: [] }, presence: { events: [] }, to_device: { events: [] } })
      }
      await mx.bell.wait(end - Date.now(), res)
    }
  }
  if (op === 'createRoom' && req.method === 'POST') {
    const invites = body.invite ?? []
    if (!Array.isArray(invites) || !invites.every(u => /^@[^:]+:.+$/.test(u))) return mxErr(res, 400, 'M_INVALID_PARAM', 'Invalid user ID in invite')
    const room = { id: `!${rnd(18)}:${host}`, events: [], state: new Map() }
    mx.rooms.set(room.id, room)
    mxEvent(room, me, 'm.room.create', { creator: me, room_version: '10' }, '')
    mxEvent(room, me, 'm.room.member', { membership: 'join' }, me)
    mxEvent(room, me, 'm.room.power_levels', { users: { [me]: 100 }, users_default: 0, redact: 50 }, '')
    mxEvent(room, me, 'm.room.join_rules', { join_rule: 'invite' }, '')
    mxEvent(room, me, 'm.room.history_visibility', { history_visibility: 'shared' }, '')
    for (const u of invites) mxEvent(room, me, 'm.room.member', { membership: 'invite', is_direct: !!body.is_direct }, u)
    return send(res, 200, { room_id: room.id })
  }
  const joinId = op === 'join' ? rest[0] : op === 'rooms' && rest[1] === 'join' ? rest[0] : null
  if (joinId && req.method === 'POST') {
    const room = mx.rooms.get(joinId)
    if (!room) return mxErr(res, 404, 'M_NOT_FOUND', 'No known servers')
    const m = membership(room, me)
    if (m !== 'invite' && m !== 'join') return mxErr(res, 403, 'M_FORBIDDEN', 'You are not invited to this room.')
    if (m === 'invite') mxEvent(room, me, 'm.room.member', { membership: 'join' }, me)
    return send(res, 200, { room_id: room.id })
  }
  if (op === 'rooms' && req.method === 'PUT' && (rest[1] === 'send' || rest[1] === 'redact')) {
    const room = mx.rooms.get(rest[0])
    if (!joined(room)) return mxErr(res, 403, 'M_FORBIDDEN', `User ${me} not in room ${rest[0]}`)
    const key = token + '|' + rest[3]
    if (mx.txns.has(key)) return send(res, 200, { event_id: mx.txns.get(key) })
    let ev
    if (rest[1] === 'send') ev = mxEvent(room, me, rest[2], body)
    else {
      const target = room.events.find(x => x.ev.event_id === rest[2])?.ev
      if (!target) return mxErr(res, 404, 'M_NOT_FOUND', 'Event not found')
      if (target.sender !== me && room.state.get('m.room.create|').sender !== me) return mxErr(res, 403, 'M_FORBIDDEN', 'You cannot redact this event')
      ev = mxEvent(room, me, 'm.room.redaction', { ...body, redacts: rest[2] }, undefined, { redacts: rest[2] })
      target.content = {}
      target.unsigned.redacted_because = ev
    }
    mx.txns.set(key, ev.event_id)
    return send(res, 200, { event_id: ev.event_id })
  }
  mxErr(res, 404, 'M_UNRECOGNIZED', 'Unrecognized request')
}

// ---------------------------------------------------------------- mastodon.social (API REST v1)
const md = { accounts: new Map(), statuses: new Map(), notes: [] }
const mdName = token => /^[a-z0-9_]{1,30}$/i.test(token) ? token.toLowerCase() : 'u' + sha(token).slice(0, 10)
function mdAccount (username, host) {
  if (!md.accounts.has(username)) {
    md.accounts.set(username, {
      id: nextId(), username, acct: username, display_name: username, locked: false, bot: false,
      created_at: iso(), note: '', url: `https://${host}/@${username}`, avatar: '', header: '',
      followers_count: 0, following_count: 0, statuses_count: 0,
    })
  }
  return md.accounts.get(username)
}
const esc = s => s.replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c])
const MENTION = /(^|[^\w@/])@([a-z0-9_]+)(?:@([a-z0-9.-]+\.[a-z]+))?/gi

function mastodon (req, res, url, raw, host) {
  const token = bearer(req)
  if (!token) return send(res, 401, { error: 'The access token is invalid' })
  const me = mdAccount(mdName(token), host)
  const p = url.pathname
  const q = params(req, url, raw)
  let m
  if (p === '/api/v1/accounts/verify_credentials' && req.method === 'GET') return send(res, 200, { ...me, source: { privacy: 'public', note: '' } })
  if (p === '/api/v1/notifications' && req.method === 'GET') {
    const types = url.searchParams.getAll('types[]')
    const limit = Math.min(Number(q.limit ?? 40) || 40, 80)
    const after = BigInt(q.min_id ?? q.since_id ?? 0)
    let list = md.notes.filter(n => n.user === me.username && (!types.length || types.includes(n.type)) &&
      BigInt(n.id) > after && (q.max_id == null || BigInt(n.id) < BigInt(q.max_id)))
    list = q.min_id != null ? list.slice(0, limit).reverse() : list.reverse().slice(0, limit)
    return send(res, 200, list.map(({ user, ...n }) => n))
  }
  if ((m = p.match(/^\/api\/v1\/notifications\/(\d+)\/dismiss$/)) && req.method === 'POST') {
    const i = md.notes.findIndex(n => n.id === m[1] && n.user === me.username)
    if (i < 0) return send(res, 404, { error: 'Record not found' })
    md.notes.splice(i, 1)
    return send(res, 200, {})
  }
  if (p === '/api/v1/statuses' && req.method === 'POST') {
    const text = String(q.status ?? '')
    if (!text.trim()) return send(res, 422, { error: "Validation failed: Text can't be blank" })
    const mentioned = []
    let html = ''
    let last = 0
    for (const x of text.matchAll(MENTION)) {
      const acc = (!x[3] || x[3].toLowerCase() === host) && md.accounts.get(x[2].toLowerCase())
      if (!acc) continue
      if (!mentioned.includes(acc)) mentioned.push(acc)
      const at = x.index + x[1].length
      html += esc(text.slice(last, at)) + `<span class="h-card" translate="no"><a href="${acc.url}" class="u-url mention">@<span>${acc.username}</span></a></span>`
      last = at + x[0].length - x[1].length
    }
    html += esc(text.slice(last))
    // Las menciones cuentan solo por su nombre local en el límite de 500 caracteres.
    if ([...text.replace(MENTION, (_, a, u) => a + '@' + u)].length > 500) return send(res, 422, { error: 'Validation failed: Text character limit of 500 exceeded' })
    const st = {
      id: nextId(), created_at: iso(), in_reply_to_id: null, sensitive: false, spoiler_text: '',
      visibility: ['public', 'unlisted', 'private', 'direct'].includes(q.visibility) ? q.visibility : 'public',
      language: null, uri: '', url: '', content: '<p>' + html.replace(/\n/g, '<br />') + '</p>',
      account: me, media_attachments: [], tags: [], emojis: [],
      mentions: mentioned.map(a => ({ id: a.id, username: a.username, acct: a.acct, url: a.url })),
    }
    st.uri = st.url = `https://${host}/@${me.username}/${st.id}`
    md.statuses.set(st.id, { st, text })
    me.statuses_count++
    for (const a of mentioned) {
      if (a !== me) md.notes.push({ id: nextId(), user: a.username, type: 'mention', created_at: iso(), account: me, status: st })
    }
    return send(res, 200, st)
  }
  if ((m = p.match(/^\/api\/v1\/statuses\/(\d+)$/)) && req.method === 'DELETE') {
    const s = md.statuses.get(m[1])
    if (!s) return send(res, 404, { error: 'Record not found' })
    if (s.st.account !== me) return send(res, 403, { error: 'This action is not allowed' })
    md.statuses.delete(m[1])
    md.notes = md.notes.filter(n => n.status.id !== m[1])
    return send(res, 200, { ...s.st, text: s.text })
  }
  send(res, 404, { error: 'Record not found' })
}

// ---------------------------------------------------------------- bsky.social (PDS + chat.bsky)
const bs = { users: new Map(), tokens: new Map(), convos: new Map(), logs: new Map() }
const bsErr = (res, code, error, message) => send(res, code, { error, message })
const b32 = hex => Array.from(Buffer.from(hex, 'hex'), b => 'abcdefghijklmnopqrstuvwxyz234567'[b % 32]).join('')

function bluesky (req, res, url, raw, host) {
  const m = url.pathname.match(/^\/xrpc\/([\w.]+)$/)
  const method = m?.[1]
  const body = json(raw)
  if (method === 'com.atproto.server.createSession' && req.method === 'POST') {
    if (typeof body.identifier !== 'string' || typeof body.password !== 'string') return bsErr(res, 400, 'InvalidRequest', 'Input must have the properties "identifier" and "password"')
    let handle = body.identifier.trim().toLowerCase().replace(/^@/, '')
    let user = handle.startsWith('did:') ? bs.users.get(handle) : null
    if (!user) {
      if (handle.startsWith('did:')) return bsErr(res, 401, 'AuthenticationRequired', 'Invalid identifier or password')
      if (handle.includes('@')) handle = handle.split('@')[0]
      if (!handle.includes('.')) handle += '.bsky.social'
      const did = 'did:plc:' + b32(sha(handle)).slice(0, 24)
      user = bs.users.get(did) ?? { did, handle }
      bs.users.set(did, user)
    }
    const accessJwt = 'eyJ' + rnd(60)
    bs.tokens.set(accessJwt, user)
    return send(res, 200, {
      did: user.did, handle: user.handle, accessJwt, refreshJwt: 'eyJ' + rnd(60), active: true,
      didDoc: {
        '@context': ['https://www.w3.org/ns/did/v1'], id: user.did, alsoKnownAs: ['at://' + user.handle],
        service: [{ id: '#atproto_pds', type: 'AtprotoPersonalDataServer', serviceEndpoint: `https://${host}` }],
      },
    })
  }
  const token = bearer(req)
  if (!token) return bsErr(res, 401, 'AuthMissing', 'Authentication Required')
  const me = bs.tokens.get(token)
  if (!me) return bsErr(res, 400, 'InvalidToken', 'Token could not be verified')
  const log = did => bs.logs.get(did) ?? bs.logs.set(did, []).get(did)
  const convo = id => { const c = bs.convos.get(id); return c?.members.includes(me.did) ? c : null }
  const view = c => ({ id: c.id, rev: c.rev, members: c.members.map(d => ({ did: d, handle: bs.users.get(d).handle })), muted: false, status: 'accepted', unreadCount: 0 })

  if (method === 'chat.bsky.convo.getLog' && req.method === 'GET') {
    const cursor = url.searchParams.get('cursor')
    if (cursor && !/^\d+$/.test(cursor)) return bsErr(res, 400, 'InvalidRequest', 'Invalid cursor')
    const logs = log(me.did).filter(l => !cursor || BigInt(l.rev) > BigInt(cursor))
    return send(res, 200, { cursor: logs.at(-1)?.rev ?? (cursor || undefined), logs })
  }
  if (method === 'chat.bsky.convo.getConvoForMembers' && req.method === 'GET') {
    const members = [...new Set([me.did, ...url.searchParams.getAll('members')])].sort()
    if (members.length < 2 || !members.every(d => bs.users.has(d))) return bsErr(res, 400, 'InvalidRequest', 'Could not find all members')
    const key = members.join(' ')
    let c = [...bs.convos.values()].find(x => x.key === key)
    if (!c) bs.convos.set((c = { id: rnd(13, 'abcdefghijklmnopqrstuvwxyz234567'), key, members, rev: nextId(), msgs: new Map() }).id, c)
    return send(res, 200, { convo: view(c) })
  }
  if (method === 'chat.bsky.convo.sendMessage' && req.method === 'POST') {
    const c = convo(body.convoId)
    if (!c) return bsErr(res, 400, 'InvalidConvo', 'Convo not found')
    const text = body.message?.text
    if (typeof text !== 'string' || !text) return bsErr(res, 400, 'InvalidRequest', 'Input/message/text must be a string')
    if ([...text].length > 1000 || Buffer.byteLength(text) > 10000) return bsErr(res, 400, 'InvalidRequest', 'Input/message/text must not be longer than 1000 graphemes')
    const msg = { $type: 'chat.bsky.convo.defs#messageView', id: rnd(13, 'abcdefghijklmnopqrstuvwxyz234567'), rev: nextId(), text, sender: { did: me.did }, sentAt: iso() }
    c.msgs.set(msg.id, msg)
    c.rev = msg.rev
    for (const d of c.members) log(d).push({ $type: 'chat.bsky.convo.defs#logCreateMessage', rev: msg.rev, convoId: c.id, message: msg })
    return send(res, 200, msg)
  }
  if (method === 'chat.bsky.convo.deleteMessageForSelf' && req.method === 'POST') {
    const c = convo(body.convoId)
    if (!c) return bsErr(res, 400, 'InvalidConvo', 'Convo not found')
    const msg = c.msgs.get(body.messageId)
    if (!msg) return bsErr(res, 400, 'InvalidRequest', 'Message not found')
    const del = { $type: 'chat.bsky.convo.defs#deletedMessageView', id: msg.id, rev: nextId(), sender: msg.sender, sentAt: msg.sentAt }
    log(me.did).push({ $type: 'chat.bsky.convo.defs#logDeleteMessage', rev: del.rev, convoId: c.id, message: del })
    return send(res, 200, del)
  }
  bsErr(res, 501, 'MethodNotImplemented', 'Method Not Implemented')
}

// ---------------------------------------------------------------- discord.com (API v10, bots)
const dc = { chans: new Map(), calls: new Map(), bots: new Map(), n: 0 }
const snowflake = () => String((BigInt(Date.now() - 1420070400000) << 22n) | BigInt(++dc.n % 4096))
function dcBot (token) {
  // Un token real empieza por el id del bot en base64; cualquier otro da un id fijo derivado de él.
  const first = Buffer.from(token.split('.')[0], 'base64').toString()
  const id = /^\d{17,20}$/.test(first) ? first : String(BigInt('0x' + sha(token).slice(0, 15)) % 10n ** 17n + 10n ** 17n)
  if (!dc.bots.has(id)) dc.bots.set(id, { id, username: 'xyz-' + id.slice(-6), discriminator: '0', global_name: null, avatar: null, bot: true, flags: 0 })
  return dc.bots.get(id)
}

function discord (req, res, url, raw) {
  const auth = req.headers.authorization ?? ''
  const token = bearer(req)
  if (!/^Bot \S/.test(auth)) return send(res, 401, { message: '401: Unauthorized', code: 0 })
  // Más de 5 llamadas por segundo con un token: 429 con retry_after.
  const t = Date.now()
  const calls = (dc.calls.get(token) ?? []).filter(x => x > t - 1000)
  dc.calls.set(token, calls)
  if (calls.length >= 5) {
    const wait = (calls[0] + 1000 - t) / 1000
    return send(res, 429, { message: 'You are being rate limited.', retry_after: wait, global: false }, { 'retry-after': String(Math.ceil(wait)), 'x-ratelimit-scope': 'user' })
  }
  calls.push(t)
  const me = dcBot(token)
  const p = url.pathname.replace(/^\/api\/v10/, '')
  if (p === '/users/@me' && req.method === 'GET') return send(res, 200, me)
  const m = p.match(/^\/channels\/([^/]+)\/messages(?:\/([^/]+))?$/)
  if (!m || !/^\d{17,20}$/.test(m[1])) return send(res, 404, { message: m ? 'Unknown Channel' : '404: Not Found', code: m ? 10003 : 0 })
  const list = dc.chans.get(m[1]) ?? dc.chans.set(m[1], []).get(m[1])
  if (!m[2] && req.method === 'GET') {
    const limit = Number(url.searchParams.get('limit') ?? 50)
    if (!(limit >= 1 && limit <= 100)) return send(res, 400, { message: 'Invalid Form Body', code: 50035 })
    const after = url.searchParams.get('after')
    const before = url.searchParams.get('before')
    let out
    if (after) out = list.filter(x => BigInt(x.id) > BigInt(after)).slice(0, limit)
    else out = list.filter(x => !before || BigInt(x.id) < BigInt(before)).slice(-limit)
    return send(res, 200, out.reverse())
  }
  if (!m[2] && req.method === 'POST') {
    const content = json(raw).content
    if (!content) return send(res, 400, { message: 'Cannot send an empty message', code: 50006 })
    if (typeof content !== 'string' || [...content].length > 2000) {
      return send(res, 400, { message: 'Invalid Form Body', code: 50035, errors: { content: { _errors: [{ code: 'BASE_TYPE_MAX_LENGTH', message: 'Must be 2000 or fewer in length.' }] } } })
    }
    const mentions = [...content.matchAll(/<@!?(\d+)>/g)].map(x => dc.bots.get(x[1])).filter(Boolean)
    const msg = {
      id: snowflake(), type: 0, channel_id: m[1], author: me, content, timestamp: iso(), edited_timestamp: null,
      tts: false, mention_everyone: false, mentions, mention_roles: [], attachments: [], embeds: [], pinned: false, flags: 0,
    }
    list.push(msg)
    return send(res, 200, msg)
  }
  if (m[2] && req.method === 'DELETE') {
    const i = list.findIndex(x => x.id === m[2])
    if (i < 0) return send(res, 404, { message: 'Unknown Message', code: 10008 })
    list.splice(i, 1)
    return send(res, 204)
  }
  send(res, 405, { message: '405: Method Not Allowed', code: 0 })
}

// ---------------------------------------------------------------- api.telegram.org (Bot API, canales)
// Un canal lo comparten los bots que han usado su chat_id o a los que se menciona ("@<id>" o
// "@<usuario>") al principio de una publicación: cada publicación llega como channel_post a todos
// ellos menos al que la hizo.
const tg = { bots: new Map(), chats: new Map(), upd: now() }
const tgOk = (res, result) => send(res, 200, { ok: true, result })
const tgErr = (res, code, description) => send(res, code, { ok: false, error_code: code, description })
function tgBot (id) {
  if (!tg.bots.has(id)) tg.bots.set(id, { id: Number(id), username: `xyz${id}_bot`, q: [], bell: new Bell(), poll: null })
  return tg.bots.get(id)
}
function tgChat (chatId) {
  const key = String(chatId)
  if (!tg.chats.has(key) && /^(-?\d{1,15}|@\w{5,32})$/.test(key)) {
    const name = key.startsWith('@') ? key.slice(1) : null
    const id = name ? -(1000000000000 + parseInt(sha(name).slice(0, 10), 16) % 10000000000) : Number(key)
    const chat = tg.chats.get(String(id)) ?? { info: { id, title: name ?? `Canal ${id}`, type: 'channel', ...(name && { username: name }) }, members: new Set(), n: 0, msgs: new Map() }
    tg.chats.set(String(id), chat)
    tg.chats.set(key, chat)
  }
  return tg.chats.get(key)
}

async function telegram (req, res, url, raw) {
  const m = url.pathname.match(/^\/bot(\d+):([\w-]+)\/(\w+)$/)
  if (!m) return tgErr(res, 404, 'Not Found')
  const bot = tgBot(m[1])
  const q = params(req, url, raw)
  const method = m[3]
  if (method === 'getMe') return tgOk(res, { id: bot.id, is_bot: true, first_name: `XYZ ${bot.id}`, username: bot.username, can_join_groups: true, can_read_all_group_messages: false, supports_inline_queries: false })
  if (method === 'getUpdates') {
    const offset = Number(q.offset ?? 0)
    if (offset) bot.q = bot.q.filter(u => u.update_id >= offset)
    const limit = Math.min(Number(q.limit ?? 100) || 100, 100)
    if (!bot.q.length && Number(q.timeout) > 0) {
      // Una nueva espera termina la anterior del mismo bot, como en Telegram.
      if (bot.poll) tgErr(bot.poll, 409, 'Conflict: terminated by other getUpdates request; make sure that only one bot instance is running')
      bot.poll = res
      await bot.bell.wait(Math.min(Number(q.timeout), 50) * 1000, res)
      if (bot.poll !== res) return
      bot.poll = null
    }
    return tgOk(res, bot.q.slice(0, limit))
  }
  if (q.chat_id == null || q.chat_id === '') return tgErr(res, 400, 'Bad Request: chat_id is empty')
  const chat = tgChat(q.chat_id)
  if (!chat) return tgErr(res, 400, 'Bad Request: chat not found')
  chat.members.add(m[1])
  if (method === 'sendMessage') {
    const text = q.text == null ? '' : String(q.text)
    if (!text) return tgErr(res, 400, 'Bad Request: message text is empty')
    if ([...text].length > 4096) return tgErr(res, 400, 'Bad Request: message is too long')
    const named = text.match(/^@(\w+)/)?.[1]
    if (named) {
      const b = /^\d+$/.test(named) ? named : [...tg.bots.keys()].find(k => tg.bots.get(k).username.toLowerCase() === named.toLowerCase())
      if (b) chat.members.add(b)
    }
    const msg = { message_id: ++chat.n, sender_chat: chat.info, chat: chat.info, date: now(), text }
    chat.msgs.set(msg.message_id, msg)
    for (const b of chat.members) {
      if (b === m[1]) continue
      const other = tgBot(b)
      other.q.push({ update_id: ++tg.upd, channel_post: msg })
      other.bell.ring()
    }
    return tgOk(res, msg)
  }
  if (method === 'deleteMessage') {
    if (!chat.msgs.delete(Number(q.message_id))) return tgErr(res, 400, 'Bad Request: message to delete not found')
    return tgOk(res, true)
  }
  tgErr(res, 404, 'Not Found')
}

// ---------------------------------------------------------------- api.github.com (REST, issues)
const gh = { repos: new Map() }
function ghUser (token) {
  const login = /^[A-Za-z0-9-]{1,39}$/.test(token) ? token : 'user-' + sha(token).slice(0, 8)
  return { login, id: parseInt(sha(login.toLowerCase()).slice(0, 8), 16), node_id: 'U_' + sha(login).slice(0, 12), type: 'User', site_admin: false, html_url: `https://github.com/${login}`, avatar_url: '' }
}
const ghTime = () => iso(Math.floor(Date.now() / 1000) * 1000).replace('.000Z', 'Z')

function github (req, res, url, raw) {
  const token = bearer(req)
  if (!token) return send(res, 401, { message: 'Requires authentication', documentation_url: 'https://docs.github.com/rest' })
  const me = ghUser(token)
  const p = url.pathname
  if (p === '/user' && req.method === 'GET') return send(res, 200, me)
  const m = p.match(/^\/repos\/([\w.-]+)\/([\w.-]+)\/issues(?:\/(\d+)(\/comments)?|\/comments\/(\d+))?$/)
  if (!m) return send(res, 404, { message: 'Not Found' })
  const full = `${m[1]}/${m[2]}`
  const repo = gh.repos.get(full.toLowerCase()) ?? gh.repos.set(full.toLowerCase(), { issues: [], comments: [] }).get(full.toLowerCase())
  const api = `https://${req.headers.host}/repos/${full}`
  const body = json(raw)
  // Paginación con per_page y page, y la cabecera Link de la página siguiente.
  const page = list => {
    const per = Math.min(Number(url.searchParams.get('per_page') ?? 30) || 30, 100)
    const n = Math.max(Number(url.searchParams.get('page') ?? 1) || 1, 1)
    const next = new URL(url)
    next.searchParams.set('page', n + 1)
    send(res, 200, list.slice((n - 1) * per, n * per), list.length > n * per ? { link: `<${next}>; rel="next"` } : {})
  }
  if (!m[3] && !m[5]) {
    if (req.method === 'GET') {
      const state = url.searchParams.get('state') ?? 'open'
      return page(repo.issues.filter(i => state === 'all' || i.state === state).reverse())
    }
    if (req.method !== 'POST') return send(res, 404, { message: 'Not Found' })
    if (typeof body.title !== 'string' || !body.title) return send(res, 422, { message: 'Validation Failed', errors: [{ resource: 'Issue', code: 'missing_field', field: 'title' }] })
    const n = repo.issues.length + 1
    const issue = {
      id: Number(nextId().slice(-10)), node_id: 'I_' + rnd(12), number: n, title: body.title, body: body.body ?? null, state: 'open', locked: false,
      user: me, labels: [], comments: 0, created_at: ghTime(), updated_at: ghTime(), url: `${api}/issues/${n}`, html_url: `https://github.com/${full}/issues/${n}`,
    }
    repo.issues.push(issue)
    return send(res, 201, issue)
  }
  if (m[5]) {
    if (req.method !== 'DELETE') return send(res, 404, { message: 'Not Found' })
    const i = repo.comments.findIndex(c => String(c.id) === m[5])
    if (i < 0) return send(res, 404, { message: 'Not Found' })
    repo.issues[repo.comments[i].n - 1].comments--
    repo.comments.splice(i, 1)
    return send(res, 204)
  }
  const issue = repo.issues[Number(m[3]) - 1]
  if (!issue || !m[4]) return send(res, 404, { message: 'Not Found' })
  if (req.method === 'GET') {
    const since = url.searchParams.get('since')
    const from = since ? Date.parse(since) : 0
    if (Number.isNaN(from)) return send(res, 422, { message: 'Validation Failed' })
    return page(repo.comments.filter(c => c.n === issue.number && Date.parse(c.updated_at) >= from).map(({ n, ...c }) => c))
  }
  if (req.method !== 'POST') return send(res, 404, { message: 'Not Found' })
  if (typeof body.body !== 'string' || !body.body) return send(res, 422, { message: 'Validation Failed', errors: [{ resource: 'IssueComment', code: 'missing_field', field: 'body' }] })
  if ([...body.body].length > 65536) return send(res, 422, { message: 'Validation Failed', errors: [{ resource: 'IssueComment', code: 'custom', field: 'body', message: 'body is too long (maximum is 65536 characters)' }] })
  const id = Number(nextId().slice(-10))
  const c = {
    id, node_id: 'IC_' + rnd(12), url: `${api}/issues/comments/${id}`, html_url: `https://github.com/${full}/issues/${issue.number}#issuecomment-${id}`,
    issue_url: issue.url, body: body.body, user: me, created_at: ghTime(), updated_at: ghTime(), author_association: 'COLLABORATOR',
  }
  repo.comments.push({ ...c, n: issue.number })
  issue.comments++
  send(res, 201, c)
}

// ---------------------------------------------------------------- red Session (HTTP, :8787)
const sessionBox = new Map() // id -> [{ from, text, hash }] en orden de llegada

async function session (req, res) {
  const url = new URL(req.url, 'http://session')
  const raw = await readBody(req, res)
  if (!raw) return
  if (req.method === 'POST' && url.pathname === '/session/send') {
    const { from, to, text } = json(raw)
    if (![from, to, text].every(x => typeof x === 'string' && x)) return send(res, 400, { error: 'from, to y text son obligatorios' })
    const box = sessionBox.get(to) ?? sessionBox.set(to, []).get(to)
    box.push({ from, text, hash: sha(`${nextId()}|${from}|${to}|${text}`) })
    return send(res, 200, {})
  }
  if (req.method === 'GET' && url.pathname === '/session/poll') {
    const id = url.searchParams.get('id')
    if (!id) return send(res, 400, { error: 'falta id' })
    const last = url.searchParams.get('last') ?? ''
    const box = sessionBox.get(id) ?? []
    const msgs = box.slice(last ? box.findIndex(m => m.hash === last) + 1 : 0)
    return send(res, 200, { messages: msgs, last: msgs.at(-1)?.hash ?? last })
  }
  send(res, 404, { error: 'no encontrado' })
}

// ---------------------------------------------------------------- servidores
const APIS = {
  'ntfy.sh': ntfy, 'matrix.org': matrix, 'mastodon.social': mastodon, 'bsky.social': bluesky,
  'discord.com': discord, 'api.telegram.org': telegram, 'api.github.com': github,
}
const hostOf = req => (req.headers.host ?? '').replace(/:\d+$/, '').toLowerCase()

function readBody (req, res) {
  return new Promise(resolve => {
    const parts = []
    let size = 0
    req.on('data', d => {
      size += d.length
      if (size > 16 * 1024 * 1024) { send(res, 413, { error: 'too large' }); req.destroy(); resolve(null) } else parts.push(d)
    })
    req.on('end', () => resolve(Buffer.concat(parts)))
    req.on('error', () => resolve(null))
  })
}

const server = https.createServer({ key: fs.readFileSync(`${RUN}/server.key`), cert: fs.readFileSync(`${RUN}/server.pem`) }, async (req, res) => {
  const host = hostOf(req)
  const url = new URL(req.url, `https://${host}`)
  console.log(iso(), host, req.method, url.pathname.replace(/^\/bot[^/]+/, '/bot…'))
  const raw = await readBody(req, res)
  if (!raw) return
  if (RELAYS.includes(host)) return send(res, 200, { name: host, description: 'relé Nostr local de XYZ', supported_nips: [1, 9, 11] })
  const api = APIS[host] ?? (host.endsWith('.supabase.co') ? supabase : null)
  if (!api) return send(res, 404, { error: `host desconocido: ${host}` })
  try { await api(req, res, url, raw, host) } catch (e) { console.error(e); send(res, 500, { error: String(e.message) }) }
})
process.on('uncaughtException', e => console.error(e))
const wss = new WebSocketServer({ noServer: true })
server.on('upgrade', (req, socket, head) => {
  const host = hostOf(req)
  if (!RELAYS.includes(host)) return socket.destroy()
  wss.handleUpgrade(req, socket, head, ws => nostrConn(ws, host))
})
server.listen(443, IP, () => console.log(`HTTPS en ${IP}:443`))
http.createServer((req, res) => session(req, res).catch(e => { console.error(e); send(res, 500, { error: String(e.message) }) }))
  .listen(8787, IP, () => console.log(`Session en ${IP}:8787`))
