/*
 * Keeps the app's whole state in one StateFlow, restores it from a secure file in init, and writes
 * it back after each change through update and saveNow; when the lock is enabled, messages go to a
 * separate encrypted vault file instead. Outgoing envelopes are serialized, given to the native
 * core, which returns per-channel fragments, and queued in the outbox. A 5-second loop launches
 * the queued fragments, and a message's status advances once k fragments of its batch are
 * confirmed. Incoming fragments pass one at a time through a mutex into the core; the result is
 * either handled or sealed into an inbox while the vault is closed, and vaultOpened drains that
 * inbox later. init must run before anything touches core, and pumpOutbox only works after
 * startBackground has created the scope.
 */
package com.xyz.app.data

import com.xyz.app.channels.ChannelManager
import com.xyz.app.platform.CrashGuard
import com.xyz.app.platform.Log
import com.xyz.app.platform.PickedPhoto
import com.xyz.app.platform.Platform
import com.xyz.app.platform.Xyz
import com.xyz.app.security.AppLock
import com.xyz.app.security.toHex

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import uniffi.xyz_ffi.FfiException
import uniffi.xyz_ffi.ReceivedMessage
import uniffi.xyz_ffi.XyzCore
import uniffi.xyz_ffi.nostrNewSecret
import uniffi.xyz_ffi.qrFingerprint
import uniffi.xyz_ffi.randomBytes
import uniffi.xyz_ffi.seal
import uniffi.xyz_ffi.sealOpen
import uniffi.xyz_ffi.sessionNewSeed
import uniffi.xyz_ffi.vaultDecrypt
import uniffi.xyz_ffi.vaultEncrypt

private const val TAG = "XYZ"
/**
 * myPairingCode prepends this to the core's pairing text and addContact strips it, so codes pasted
 * with or without it are accepted.
 */
private const val PAIR_PREFIX = "PAIR1."

/**
 * Serializer for the message list stored encrypted in the vault file.
 */
private val MESSAGES: KSerializer<List<ChatMessage>> = ListSerializer(ChatMessage.serializer())
/**
 * Serializer for the inbox file, a JSON list of Base64 strings, each holding one sealed item.
 */
private val STRINGS: KSerializer<List<String>> = ListSerializer(String.serializer())

fun b64e(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
/**
 * The input is trimmed first, so a pasted value with a trailing newline still decodes; malformed
 * Base64 makes the JDK decoder throw IllegalArgumentException.
 */
fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s.trim())

/** Duración legible (600 → "10 min"). */
fun formatTtl(sec: Int): String = when {
    // Integer division truncates: 90 gives "1 min", 7200 gives "2 h", 100000 gives "1 día" because
    // 100000 / 86400 = 1; zero and negative values land in the seconds branch.
    sec < 60 -> "$sec s"
    sec < 3600 -> "${sec / 60} min"
    sec < 86_400 -> "${sec / 3600} h"
    sec < 604_800 -> "${sec / 86_400} ${if (sec / 86_400 == 1) "día" else "días"}"
    else -> "${sec / 604_800} ${if (sec / 604_800 == 1) "semana" else "semanas"}"
}

/** Silenciado sin fecha de fin. */
private const val MUTE_FOREVER = -1L

/**
 * Estado de la app y mensajería: perfil, contactos, grupos, la cola de fragmentos, lo recibido
 * y la bóveda de mensajes. La UI lee [state]; todo cambio pasa por [update], que lo guarda.
 */
class Repository(
    val platform: Platform = Xyz.platform,
    val lockRef: AppLock = Xyz.lock,
) {
    /**
     * Unknown keys in saved JSON are skipped instead of failing the decode, and fields left at
     * their defaults are not written.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /**
     * Internal so that other classes in the module can change state directly; those direct updates
     * are not persisted until someone calls saveNow.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    /**
     * Created with this repository before init has loaded any state; init calls rebuild once the
     * saved state is in place.
     */
    val channels = ChannelManager(this)

    /**
     * The extra buffer lets tryEmit in notifyIncoming succeed without suspending while up to 8
     * banners wait for a slow collector; with no collector the banner is simply lost.
     */
    private val _banners = MutableSharedFlow<IncomingBanner>(extraBufferCapacity = 8)
    val banners: SharedFlow<IncomingBanner> = _banners

    /**
     * Set by init and replaced by createProfile; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var core: XyzCore
        internal set

    /**
     * One shared HTTP client with a 20 s connect timeout and a 60 s read timeout.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Fragmentos que se están enviando ahora (ids de OutFrag). */
    internal val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Holds the AppState JSON; when the lock is enabled, saveNow writes it with the message list
     * emptied.
     */
    private val store = platform.secureFile("estado.json")
    // Mensajes cifrados con la clave de la bóveda (solo con el bloqueo activo).
    private val vault = platform.secureFile("mensajes.bin")
    // Lo llegado con la bóveda cerrada, sellado a LockConfig.sealPk.
    private val inbox = platform.secureFile("bandeja.bin")

    /**
     * Non-null only between startBackground and stopBackground; it guards against a second start,
     * and pumpOutbox does nothing while it is null.
     */
    @Volatile private var scope: CoroutineScope? = null
    /**
     * Set by vaultOpened and zeroed and cleared by vaultClosed and vaultRemoved; saveNow writes
     * the vault only while it is set.
     */
    @Volatile private var vaultKey: ByteArray? = null
    /**
     * Together with openChat, decides in notifyIncoming whether a new message marks the chat read,
     * shows a banner or raises a system notification.
     */
    @Volatile private var appVisible = false
    @Volatile private var openChat: String? = null
    // Lo recibido se procesa de uno en uno.
    private val incoming = Mutex()

    /** Con el bloqueo activo y la bóveda cerrada los mensajes no están en memoria. */
    internal val vaultLocked: Boolean get() = lockRef.config.value.enabled && vaultKey == null

    /**
     * A missing file yields null and a read or decode failure is logged; either way the app starts
     * from a default AppState.
     */
    fun init() {
        val st = runCatching {
            store.read()?.let { json.decodeFromString(AppState.serializer(), it.decodeToString()) }
        }.onFailure { Log.e(TAG, "No se pudo leer el estado", it) }.getOrNull() ?: AppState()
        _state.value = st
        // Sin perfil se usa una identidad provisional que no se guarda.
        core = st.identitySecret?.let { XyzCore.fromSecret(b64d(it)) } ?: XyzCore.newRandom()
        // Gives the core back the completed ids saved by onIncoming, so fragments of messages
        // already assembled are again rejected after a restart.
        core.restoreCompletedIds(st.completedIds.map(::b64d))
        // Each contact is restored in its own runCatching, so a bad record is logged and skipped
        // while the rest still load; addContact goes first because the later calls refer to that
        // id.
        st.contacts.forEach { c ->
            runCatching {
                core.addContact(c.id, c.qr)
                core.updateContactChannels(c.id, c.channels)
                if (c.ratchetCapable) core.setPeerCapable(c.id)
                // Ratchet state is stored as Base64 by saveRatchet.
                st.ratchets[c.id]?.let { core.restoreRatchet(c.id, b64d(it)) }
            }.onFailure { Log.w(TAG, "No se pudo restaurar el contacto ${c.name}", it) }
        }
        // Runs after the contacts are in the core so that the channels see the restored state.
        channels.rebuild(st)
    }

    /**
     * The change is applied atomically and the whole state is then written at once on the calling
     * thread, so several changes are cheaper inside one lambda than as separate calls.
     */
    fun update(f: (AppState) -> AppState) {
        _state.update(f)
        saveNow()
    }

    /**
     * Synchronized so that UI threads and IO coroutines never interleave file writes; it saves a
     * snapshot of the current value, which may already include changes made by another thread.
     */
    @Synchronized
    fun saveNow() {
        val st = _state.value
        val locked = lockRef.config.value.enabled
        // Con el bloqueo activo los mensajes solo van a la bóveda, cifrados con su clave.
        store.write(json.encodeToString(AppState.serializer(), if (locked) st.copy(messages = emptyList()) else st).encodeToByteArray())
        val key = vaultKey
        if (locked && key != null)
            vault.write(vaultEncrypt(key, json.encodeToString(MESSAGES, st.messages).encodeToByteArray()))
    }

    /**
     * Whole seconds; onIncoming passes this to core.receive as the current time.
     */
    fun nowSec(): Long = System.currentTimeMillis() / 1000

    /**
     * Without a background scope, a new scope is made for this one job, so the work still runs
     * before startBackground or after stopBackground, but stopBackground cannot cancel it.
     */
    internal fun work(block: suspend CoroutineScope.() -> Unit) {
        (scope ?: CoroutineScope(Dispatchers.IO + CrashGuard.coroutineHandler)).launch(block = block)
    }

    fun startBackground() {
        // A second call while running returns at once.
        if (scope != null) return
        // SupervisorJob keeps a failing child, such as one fragment send, from cancelling the
        // periodic loops.
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.IO + CrashGuard.coroutineHandler)
        scope = sc
        channels.start(sc)
        sc.launch { runBackground(sc) }
        // La cola y los mensajes temporales se miran cada 5 s.
        sc.launch {
            // The delay starts after each pass, so a slow pass stretches the interval beyond 5 s.
            while (isActive) {
                pumpOutbox()
                expireDue()
                delay(5_000)
            }
        }
    }

    /**
     * Channels are stopped before the scope is cancelled; queued fragments stay in the outbox.
     */
    fun stopBackground() {
        channels.stop()
        scope?.cancel()
        scope = null
        // Cleared so that after a restart pumpOutbox can launch the fragments that were in
        // progress again.
        inFlight.clear()
        saveNow()
    }

    // ── Perfil ──

    fun hasProfile(): Boolean = _state.value.identitySecret != null

    /**
     * Replaces the provisional core from init with a new random identity; init restores it from
     * the stored secret on later starts.
     */
    fun createProfile(name: String) {
        core = XyzCore.newRandom()
        update { it.copy(myName = name.trim(), identitySecret = b64e(core.exportSecret())) }
    }

    fun setMyName(name: String) = update { it.copy(myName = name.trim()) }

    fun getOnboarded(): Boolean = _state.value.onboarded

    fun setOnboarded() = update { it.copy(onboarded = true) }

    // ── Emparejamiento y contactos ──

    fun myPairingCode(): String = PAIR_PREFIX + core.pairingQr(_state.value.myName, channels.myAddresses())

    fun myFingerprint(): String = core.fingerprint()

    /**
     * The contact id is fpKey of the code's fingerprint. An invalid code and your own code both
     * raise IllegalArgumentException with a message meant for the user. Re-adding a known contact
     * copies its old record, so fields such as verified are kept, while name, code, fingerprint
     * and channels are refreshed.
     */
    fun addContact(code: String): ContactRecord {
        val qr = code.trim().removePrefix(PAIR_PREFIX)
        val fp = runCatching { qrFingerprint(qr) }.getOrElse { throw IllegalArgumentException("El código no es válido") }
        val id = fpKey(fp)
        // Both sides go through fpKey, so your own code is recognised however the fingerprint is
        // formatted.
        if (id == fpKey(core.fingerprint())) throw IllegalArgumentException("Ese código es el tuyo")
        runCatching { core.addContact(id, qr) }.getOrElse { throw IllegalArgumentException("El código no es válido") }
        val info = core.contactInfo(id)
        val old = _state.value.contacts.firstOrNull { it.id == id }
        val c = (old ?: ContactRecord(id, "", qr, fp)).copy(
            name = info?.name?.takeIf { it.isNotBlank() } ?: old?.name ?: "Contacto",
            qr = qr,
            fingerprint = info?.fingerprint ?: fp,
            channels = info?.channels ?: emptyMap(),
            // Su código trae sus canales de ahora: la lista que anunció antes ya no vale.
            peerChannels = null,
        )
        // El contacto nuevo recibe mis canales y capacidades.
        update { st ->
            st.copy(
                contacts = st.contacts.filterNot { it.id == id } + c,
                chansPending = (st.chansPending + id).distinct(),
            )
        }
        // Sends channel notices to every pending contact, including this one.
        work { sendChannelNotices() }
        return c
    }

    fun setVerified(contactId: String, verified: Boolean) = update { st ->
        st.copy(contacts = st.contacts.map { if (it.id == contactId) it.copy(verified = verified) else it })
    }

    fun removeContact(contactId: String) {
        // A core failure is ignored, so the contact is still removed from the state.
        runCatching { core.removeContact(contactId) }
        // Dropped before the state update so that the photos saved with those messages are deleted
        // too.
        dropMessages { it.contactId == contactId }
        update { st ->
            st.copy(
                contacts = st.contacts.filterNot { it.id == contactId },
                ratchets = st.ratchets - contactId,
                chansPending = st.chansPending - contactId,
                outbox = st.outbox.filterNot { it.contactId == contactId },
            )
        }
    }

    // ── Chats ──

    fun chatTitle(chatKey: String): String =
        groupOf(chatKey)?.name ?: _state.value.contacts.firstOrNull { it.id == chatKey }?.name ?: chatKey

    /**
     * chatKey is a contact id or a group key; the result is ordered by timestamp whatever order
     * the list is stored in.
     */
    fun messagesFor(st: AppState, chatKey: String): List<ChatMessage> =
        st.messages.filter { it.contactId == chatKey }.sortedBy { it.timestamp }

    /**
     * Only incoming, non-system messages newer than lastRead count: with lastRead 1000 and
     * incoming messages at 900 and 1500, the result is 1. A chat never read uses 0, so every such
     * message counts.
     */
    fun unreadCount(st: AppState, chatKey: String): Int {
        val seen = st.lastRead[chatKey] ?: 0L
        return st.messages.count { it.contactId == chatKey && !it.outgoing && !it.system && it.timestamp > seen }
    }

    /**
     * Opening a chat marks it read at once; null only records that no chat is open.
     */
    fun setOpenChat(chatKey: String?) {
        openChat = chatKey
        chatKey?.let { syncChatRead(it) }
    }

    /**
     * Only becoming visible marks the open chat read; hiding the app only records the flag.
     */
    fun setAppVisible(visible: Boolean) {
        appVisible = visible
        if (visible) openChat?.let { syncChatRead(it) }
    }

    /**
     * The notification is always cleared, but lastRead is written, with its save, only when
     * something is unread.
     */
    fun syncChatRead(chatKey: String) {
        platform.clearChatNotification(chatKey)
        if (unreadCount(_state.value, chatKey) > 0)
            update { it.copy(lastRead = it.lastRead + (chatKey to System.currentTimeMillis())) }
    }

    /**
     * Appended without checking for an existing id.
     */
    fun addMessage(m: ChatMessage) = update { it.copy(messages = it.messages + m) }

    internal fun addNotice(chatKey: String, text: String) =
        addMessage(ChatMessage(UUID.randomUUID().toString(), chatKey, false, text, System.currentTimeMillis(), system = true))

    /**
     * Messages are matched by id; if no message matches, the list is unchanged but the state is
     * still saved.
     */
    internal fun setMessage(id: String, f: (ChatMessage) -> ChatMessage) = update { st ->
        st.copy(messages = st.messages.map { if (it.id == id) f(it) else it })
    }

    /** Quita mensajes y sus fotos guardadas. */
    internal fun dropMessages(pred: (ChatMessage) -> Boolean) {
        // The matching messages are collected first so that Media.delete gets the ids of those
        // with images before they leave the state.
        val gone = _state.value.messages.filter(pred)
        if (gone.isEmpty()) return
        Media.delete(gone.filter { it.image != null }.map { it.id })
        update { st -> st.copy(messages = st.messages.filterNot(pred)) }
    }

    /** Borra los mensajes temporales vencidos. */
    internal fun expireDue(now: Long = System.currentTimeMillis()) =
        dropMessages { it.expiresAt != null && it.expiresAt <= now }

    /**
     * A group's timer is checked first, then the contact's; 0 means messages don't expire.
     */
    private fun ttlOf(chatKey: String): Int =
        groupOf(chatKey)?.timerSec ?: _state.value.contacts.firstOrNull { it.id == chatKey }?.timerSec ?: 0

    /**
     * The message is stored as "enviando" before any network work, with the same id as the
     * envelope, so fragmentSent can later find it through statusId.
     */
    fun sendText(chatKey: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val id = UUID.randomUUID().toString()
        val ttl = ttlOf(chatKey)
        val now = System.currentTimeMillis()
        // With a 600 s timer and now = 1,000,000 ms, expiresAt is 1,600,000; recipients is the
        // number of group members who are contacts, or 0 for a contact chat.
        addMessage(
            ChatMessage(
                id, chatKey, true, t, now,
                status = "enviando",
                ttlSec = ttl,
                expiresAt = if (ttl > 0) now + ttl * 1000L else null,
                recipients = groupOf(chatKey)?.let { groupMemberContacts(it).size } ?: 0,
            )
        )
        platform.soundOut(_state.value.soundOn)
        work { sendToChat(chatKey, Envelope(id = id, t = t, ttl = ttl), id) }
    }

    /**
     * The send runs in the background with a new random id and the given caption.
     */
    fun sendPhoto(chatKey: String, photo: PickedPhoto, caption: String) =
        work { sendPhotoMessage(photo, chatKey, UUID.randomUUID().toString(), caption) }

    /**
     * The local copy is removed first. Incoming and system messages are deleted only on this
     * device.
     */
    fun deleteMessage(chatKey: String, msgId: String) {
        val m = _state.value.messages.firstOrNull { it.id == msgId } ?: return
        dropMessages { it.id == msgId }
        if (!m.outgoing || m.system) return
        // Lo que aún no salió ya no sale; lo ya enviado se avisa y se retira.
        update { st -> st.copy(outbox = st.outbox.filterNot { it.msgId == msgId }) }
        work {
            // The delete envelope is sent as control traffic, with no message status to follow,
            // before retractStale runs.
            sendToChat(chatKey, Envelope(del = listOf(msgId)), null)
            retractStale()
        }
    }

    fun clearChat(chatKey: String) {
        dropMessages { it.contactId == chatKey }
        // Only a contact chat tells the peer to clear; a group chat is cleared only here.
        if (groupOf(chatKey) == null) work { sendEnvelope(chatKey, Envelope(clear = true), null) }
    }

    /**
     * The timer is applied and noted locally under "Tú" before the timer envelope goes to the
     * contact or group members.
     */
    fun setTimer(chatKey: String, sec: Int) {
        applyTimer(chatKey, sec, "Tú")
        work { sendToChat(chatKey, Envelope(timer = sec), null) }
    }

    /** Pone el temporizador del chat (grupo o contacto) y lo anota en él a nombre de [who]. */
    internal fun applyTimer(chatKey: String, sec: Int, who: String) {
        // The group is looked up before the update. The notice then goes through a second update,
        // so the state is saved twice.
        val g = groupOf(chatKey)
        update { st ->
            if (g != null) st.copy(groups = st.groups.map { if (it.id == g.id) it.copy(timerSec = sec) else it })
            else st.copy(contacts = st.contacts.map { if (it.id == chatKey) it.copy(timerSec = sec) else it })
        }
        val notice = if (sec > 0) "$who: mensajes temporales de ${formatTtl(sec)}" else "$who: mensajes temporales desactivados"
        addNotice(chatKey, notice)
    }

    /**
     * A chat counts as muted if it is muted forever or until a time still in the future; a chat
     * not in the map is never muted.
     */
    fun isMuted(st: AppState, chatKey: String): Boolean {
        val until = st.muted[chatKey] ?: return false
        return until == MUTE_FOREVER || until > System.currentTimeMillis()
    }

    fun mute(chatKey: String, seconds: Long) = update {
        // Zero or negative seconds mean forever; 3600 mutes until now + 3,600,000 ms.
        it.copy(muted = it.muted + (chatKey to if (seconds <= 0) MUTE_FOREVER else System.currentTimeMillis() + seconds * 1000))
    }

    fun unmute(chatKey: String) = update { it.copy(muted = it.muted - chatKey) }

    // ── Grupos ──

    fun createGroup(name: String, memberIds: List<String>): GroupRecord {
        val me = fpKey(core.fingerprint())
        val fps = _state.value.contacts.filter { it.id in memberIds }.map { fpKey(it.fingerprint) }
        val g = GroupRecord(UUID.randomUUID().toString(), name.trim(), fps + me, me)
        update { it.copy(groups = it.groups + g) }
        addNotice(g.key, "Grupo creado")
        work { broadcastNewGroup(g) }
        return g
    }

    /**
     * The group is only marked as left, not removed, so its history stays; an unknown id does
     * nothing.
     */
    fun leaveGroup(groupId: String) {
        val g = _state.value.groups.firstOrNull { it.id == groupId } ?: return
        update { st -> st.copy(groups = st.groups.map { if (it.id == groupId) it.copy(left = true) else it }) }
        addNotice(g.key, "Saliste del grupo")
        work { broadcastLeave(g) }
    }

    /**
     * Keys without the group prefix return null without searching the groups.
     */
    fun groupOf(chatKey: String): GroupRecord? =
        if (!chatKey.startsWith(GROUP_PREFIX)) null else _state.value.groups.firstOrNull { it.key == chatKey }

    /**
     * Both sides go through fpKey. Only members who are contacts are returned, and addContact
     * refuses your own code, so a broadcast never targets yourself.
     */
    fun groupMemberContacts(g: GroupRecord): List<ContactRecord> {
        val fps = g.memberFps.map(::fpKey).toSet()
        return _state.value.contacts.filter { fpKey(it.fingerprint) in fps }
    }

    /**
     * Members are sent to one after another; a member with no shared channel is skipped, and the
     * result is ignored.
     */
    internal suspend fun groupBroadcast(g: GroupRecord, env: Envelope, statusId: String? = null) =
        groupMemberContacts(g).forEach { sendEnvelope(it.id, env, statusId) }

    /**
     * Carries the group's full description: id, name, member fingerprints and admin.
     */
    internal fun stateEnvelope(g: GroupRecord) =
        Envelope(g = g.id, gname = g.name, gmembers = g.memberFps, gadmin = g.adminFp)

    // ── Ajustes ──

    fun applyChannelSettings(id: String, f: (AppState) -> AppState) {
        // Any channel setting change marks every contact as pending for a channel notice. The
        // channel is then refreshed with the saved state.
        update { st -> f(st).let { n -> n.copy(chansPending = n.contacts.map { it.id }) } }
        channels.refresh(id, _state.value)
    }

    /** Enciende o apaga un canal; los que no piden cuenta estrenan claves al encenderse. */
    fun setChannelEnabled(id: String, on: Boolean) = applyChannelSettings(id) { st ->
        when (id) {
            "session" -> st.copy(session = st.session.copy(enabled = on, seed = st.session.seed.ifBlank { b64e(sessionNewSeed()) }))
            "ntfy" -> st.copy(ntfy = st.ntfy.copy(enabled = on, topic = st.ntfy.topic.ifBlank { "xyz" + randomBytes(12u).toHex() }))
            "nostr" -> st.copy(nostr = st.nostr.copy(enabled = on, secret = st.nostr.secret.ifBlank { b64e(nostrNewSecret()) }))
            "xmpp" -> st.copy(xmpp = st.xmpp.copy(enabled = on))
            "xmpp2" -> st.copy(xmpp2 = st.xmpp2.copy(enabled = on))
            "xmpp3" -> st.copy(xmpp3 = st.xmpp3.copy(enabled = on))
            "matrix" -> st.copy(matrix = st.matrix.copy(enabled = on))
            "email" -> st.copy(email = st.email.copy(enabled = on))
            "bluesky" -> st.copy(bluesky = st.bluesky.copy(enabled = on))
            "mastodon" -> st.copy(mastodon = st.mastodon.copy(enabled = on))
            "telegram" -> st.copy(telegramBot = st.telegramBot.copy(enabled = on))
            "discord" -> st.copy(discord = st.discord.copy(enabled = on))
            "github" -> st.copy(github = st.github.copy(enabled = on))
            "supabase" -> st.copy(supabase = st.supabase.copy(enabled = on))
            else -> st
        }
    }

    /**
     * null makes sendEnvelope require every fragment: k becomes the fragment count.
     */
    fun setKThreshold(k: Int?) = update { it.copy(kThreshold = k) }

    /**
     * Read by the sound and notification calls elsewhere in this class.
     */
    fun setSound(on: Boolean) = update { it.copy(soundOn = on) }

    fun announceChannels() = work {
        // Marks every contact as pending without saving first.
        _state.update { st -> st.copy(chansPending = st.contacts.map { it.id }) }
        sendChannelNotices()
    }

    /** Si mis direcciones cambiaron desde el último aviso, todos los contactos quedan pendientes. */
    internal fun checkMyAddresses() {
        // Nothing changes while the addresses equal the last announced set.
        val addrs = channels.myAddresses()
        if (addrs == _state.value.announcedAddrs) return
        update { st -> st.copy(announcedAddrs = addrs, chansPending = st.contacts.map { it.id }) }
    }

    /**
     * Each contact id the core returns gets an empty envelope through the normal send path.
     */
    internal suspend fun handleRatchetPings() = core.takePings().forEach { sendEnvelope(it, Envelope(), null) }

    /**
     * Only the in-memory state is updated; callers save afterwards. Nothing happens if the core
     * has no state for this contact or the call fails.
     */
    internal fun saveRatchet(cid: String) {
        val r = runCatching { core.ratchetState(cid) }.getOrNull() ?: return
        _state.update { it.copy(ratchets = it.ratchets + (cid to b64e(r))) }
    }

    // ── Envío ──

    /** A un chat: a cada miembro si es un grupo, si no al contacto. */
    internal suspend fun sendToChat(chatKey: String, env: Envelope, statusId: String?) {
        val g = groupOf(chatKey)
        // Group envelopes are stamped with the group id so receivers file them under the group;
        // sendEnvelope also derives each fragment's chat from that id.
        if (g != null) groupBroadcast(g, env.copy(g = g.id), statusId) else sendEnvelope(chatKey, env, statusId)
    }

    /**
     * Cifra [env] para [cid] por los canales que compartimos y encola sus fragmentos. [statusId] es
     * el mensaje cuyo estado sigue este envío (null = control). false si no hubo por dónde mandarlo.
     */
    internal suspend fun sendEnvelope(cid: String, env: Envelope, statusId: String?): Boolean {
        // An unknown contact returns false without touching any message status.
        val st = _state.value
        val c = st.contacts.firstOrNull { it.id == cid } ?: return false
        // Only channels that are enabled here and known for the contact are offered to the core.
        val allowed = channelsWith(c, enabledChannelIds(st))
        // A core failure is logged and treated like having no channels, so both cases set the same
        // status on the message.
        val frags = if (allowed.isEmpty()) emptyList() else runCatching {
            core.send(cid, ENVELOPE_PREFIX + json.encodeToString(Envelope.serializer(), env), st.kThreshold?.toUByte(), allowed)
        }.onFailure { Log.w(TAG, "No se pudo cifrar para ${c.name}", it) }.getOrDefault(emptyList())
        if (frags.isEmpty()) {
            statusId?.let { id -> setMessage(id) { it.copy(status = "sin canales en común") } }
            return false
        }
        // Saved after core.send, which may have advanced the ratchet.
        saveRatchet(cid)
        val batch = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // kThreshold 2 with 5 fragments gives k = 2; null with 5 gives 5; 7 with 3 gives 3.
        val k = (st.kThreshold ?: frags.size).coerceAtMost(frags.size)
        // Ids are "batch.index", unique within the outbox; a fragment is control traffic exactly
        // when no message status follows it.
        val out = frags.mapIndexed { i, f ->
            OutFrag(
                id = "$batch.$i", batch = batch, msgId = env.id ?: batch, contactId = cid,
                chat = env.g?.let { GROUP_PREFIX + it } ?: cid, statusId = statusId, control = statusId == null,
                channel = f.channel, address = f.address, text = f.text,
                k = k, n = frags.size, createdAt = now, delayMs = f.delayMs.toInt(),
            )
        }
        _state.update { it.copy(outbox = it.outbox + out) }
        saveAndPump()
        return true
    }

    /** Lanza el envío de los fragmentos que tocan y no están ya en marcha. */
    internal fun pumpOutbox() {
        // Fragments whose nextTry is still in the future wait. inFlight.add returns false for a
        // fragment already being sent, so the 5 s loop never launches the same fragment twice.
        val sc = scope ?: return
        val now = System.currentTimeMillis()
        for (f in _state.value.outbox) {
            if (f.nextTry <= now && inFlight.add(f.id)) sc.launch { sendOutboxFrag(f) }
        }
    }

    /** Espera antes del reintento n: 5 s, 10 s, 20 s… hasta 10 min. */
    internal fun backoff(attempts: Int): Long = (5_000L shl attempts.coerceIn(0, 7)).coerceAtMost(600_000L)

    /** Un fragmento salió: se quita de la cola, se guarda su referencia y avanza el estado. */
    internal fun fragmentSent(f: OutFrag, ref: String?) {
        // outboxSent counts confirmed fragments per batch. With k = 2 and n = 3: the first
        // confirmation gives count 1 and no change; the second gives 2, so a message still
        // "enviando" becomes "enviado"; after the third, no fragment of the batch is left and the
        // counter is removed.
        val now = System.currentTimeMillis()
        _state.update { st ->
            val sent = (st.outboxSent[f.batch] ?: 0) + 1
            val left = st.outbox.filterNot { it.id == f.id }
            st.copy(
                outbox = left,
                outboxSent = if (left.none { it.batch == f.batch }) st.outboxSent - f.batch else st.outboxSent + (f.batch to sent),
                pendingRetract = if (ref == null) st.pendingRetract
                    else st.pendingRetract + RetractRef(f.msgId, f.contactId, f.channel, ref, now, f.control),
                messages = if (f.statusId == null || sent < f.k) st.messages
                    else st.messages.map { if (it.id == f.statusId && it.status == "enviando") it.copy(status = "enviado") else it },
            )
        }
        // Written after the atomic update so the counters and status are persisted together.
        saveNow()
    }

    // ── Recepción ──

    /** Un fragmento que trae un canal; [from] es la dirección del emisor en ese canal, si se sabe. */
    suspend fun onIncoming(channel: String, from: String, text: String) {
        // The mutex processes fragments one at a time and is shared with vaultOpened. An exception
        // other than FfiException leaves this method after releasing the lock.
        incoming.withLock {
            // The sender is guessed by matching its address on this channel; a blank address
            // leaves the contact id null for the core to decide.
            val cid = _state.value.contacts.firstOrNull { from.isNotBlank() && it.channels[channel] == from }?.id
            val rec = try {
                core.receive(cid, text, nowSec().toULong())
            } catch (e: FfiException) {
                // Desconocido, dañado o repetido: se ignora.
                Log.d(TAG, "Fragmento de $channel ignorado: ${e.javaClass.simpleName}")
                null
            } ?: return
            // The completed ids are stored so that init can restore them after a restart.
            _state.update { it.copy(completedIds = core.completedIds().map(::b64e)) }
            saveRatchet(rec.contactId)
            // A failure in handling is logged; the ratchet and completed ids are saved anyway.
            runCatching { if (vaultLocked) keepSealed(rec) else handlePayload(rec.contactId, rec.text, rec.msgId, rec) }
                .onFailure { Log.e(TAG, "Fallo procesando un mensaje de $channel", it) }
            saveNow()
        }
    }

    /** Con la bóveda cerrada lo recibido se sella y espera a que se abra. */
    private fun keepSealed(rec: ReceivedMessage) {
        // The item is sealed to the public key, so it can be stored without the vault key. The
        // inbox file is rewritten with the new entry appended.
        val item = InboxItem(rec.contactId, rec.msgId, rec.text, System.currentTimeMillis())
        val sealed = seal(b64d(lockRef.config.value.sealPk), json.encodeToString(InboxItem.serializer(), item).encodeToByteArray())
        inbox.write(json.encodeToString(STRINGS, readInbox() + b64e(sealed)).encodeToByteArray())
        val env = envelopeOf(rec.text) ?: return
        // Control envelopes, with neither text nor image, raise no notification; a message
        // notification carries only the chat and its title, not the content.
        if (env.t == null && env.img == null) return
        val chat = env.g?.let { GROUP_PREFIX + it } ?: rec.contactId
        val st = _state.value
        if (isMuted(st, chat)) return
        platform.notifyMessage(chat, chatTitle(chat), st.soundOn, st.vibrateOn)
        platform.soundIn(st.soundOn, st.vibrateOn)
    }

    /**
     * A missing or unreadable inbox reads as an empty list.
     */
    private fun readInbox(): List<String> =
        runCatching { inbox.read()?.let { json.decodeFromString(STRINGS, it.decodeToString()) } }.getOrNull() ?: emptyList()

    /** Aviso de un mensaje nuevo: nada si el chat está a la vista, banner si hay otro abierto. */
    internal fun notifyIncoming(chat: String, from: ContactRecord, env: Envelope) {
        // The chat on screen is marked read, with no sound. A muted chat gets nothing. With
        // another screen showing, a banner appears, naming the sender only in groups and showing
        // the text or a photo placeholder. In the background, a system notification is shown.
        if (appVisible && openChat == chat) {
            syncChatRead(chat); return
        }
        val st = _state.value
        if (isMuted(st, chat)) return
        val g = groupOf(chat)
        val title = g?.name ?: from.name
        platform.soundIn(st.soundOn, st.vibrateOn)
        if (appVisible) _banners.tryEmit(IncomingBanner(chat, title, from.name.takeIf { g != null }, env.t ?: PHOTO_PLACEHOLDER, g != null))
        else platform.notifyMessage(chat, title, st.soundOn, st.vibrateOn)
    }

    // ── Bóveda ──

    /** Al desbloquear: carga los mensajes cifrados y procesa lo llegado mientras estaba cerrada. */
    suspend fun vaultOpened(key: ByteArray) {
        // Holding the same mutex as onIncoming means no new item is sealed while the inbox is
        // being drained.
        incoming.withLock {
            vaultKey = key
            val kept = runCatching {
                vault.read()?.let { json.decodeFromString(MESSAGES, vaultDecrypt(key, it).decodeToString()) }
            }.onFailure { Log.e(TAG, "No se pudo leer la bóveda", it) }.getOrNull()
            // Vault messages come first, followed by in-memory messages whose ids are not already
            // there.
            if (kept != null) _state.update { st ->
                st.copy(messages = kept + st.messages.filter { m -> kept.none { it.id == m.id } })
            }
            // With the key now set, this writes the merged messages to the vault.
            saveNow()
            val items = readInbox()
            // Returning here skips the second save because the state was already saved above.
            if (items.isEmpty()) return
            // The sealing secret key is stored encrypted under the vault key and is zeroed after
            // use.
            val sk = vaultDecrypt(key, b64d(lockRef.config.value.sealSkEnc))
            items.forEach { s ->
                runCatching {
                    val item = json.decodeFromString(InboxItem.serializer(), sealOpen(sk, b64d(s)).decodeToString())
                    // Each item is handled with its original arrival time and no received record;
                    // an unreadable item is logged and skipped.
                    handlePayload(item.contactId, item.payload, item.coreMsgId, null, item.receivedAt)
                }.onFailure { Log.w(TAG, "Mensaje sellado ilegible", it) }
            }
            sk.fill(0)
            inbox.delete()
            saveNow()
        }
    }

    /** Al bloquear: guarda los mensajes en la bóveda y los quita de memoria. */
    fun vaultClosed() {
        // Saving happens while the key is still set, so the messages reach the vault before memory
        // is cleared.
        saveNow()
        vaultKey?.fill(0)
        vaultKey = null
        // Not saved afterwards; with the lock enabled, saveNow writes the store without messages
        // anyway.
        _state.update { it.copy(messages = emptyList()) }
        Media.clearCache()
    }

    /** Bloqueo desactivado: los mensajes vuelven al estado normal y la bóveda se borra. */
    fun vaultRemoved() {
        // Once the lock config is disabled, saveNow writes the messages into the normal store.
        // Sealed inbox items are deleted without being opened.
        vaultKey?.fill(0)
        vaultKey = null
        vault.delete()
        inbox.delete()
        saveNow()
    }
}
