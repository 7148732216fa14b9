/*
 * Builds one adapter for each channel whose config in AppState is on or complete, and publishes
 * the list through a StateFlow. Each adapter then runs in its own coroutine job, which forwards
 * incoming messages to the repository. rebuild replaces the whole list and stops every job, so
 * start must be called again afterwards, while refresh swaps one adapter and restarts it only when
 * start has set a run scope. Send, retract and auth calls look up adapters by id in the current
 * list.
 */
package com.xyz.app.channels

import com.xyz.app.data.AppState
import com.xyz.app.data.Repository
import com.xyz.app.platform.Log
import com.xyz.app.platform.Xyz
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.RetractableChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChannelManager(internal val repo: Repository) {

    private val _adapters = MutableStateFlow<List<ChannelAdapter>>(emptyList())
    val adapters: StateFlow<List<ChannelAdapter>> = _adapters

    private val jobs = mutableMapOf<String, Job>()
    private var runScope: CoroutineScope? = null

    val telegramAvailable: Boolean get() = Xyz.platform.telegramAvailable

    private fun build(id: String, st: AppState): ChannelAdapter? = when (id) {
        "email"    -> st.email.takeIf { it.isOn() }?.let { EmailAdapter(it) }
        "matrix"   -> st.matrix.takeIf { it.isOn() }?.let {
            // The callback saves the adapter's updated config but keeps the enabled flag currently
            // stored, so an adapter can never turn its own channel on or off.
            MatrixAdapter(it) { n -> repo.update { s -> s.copy(matrix = n.copy(enabled = s.matrix.enabled)) } }
        }
        "ntfy"     -> st.ntfy.takeIf { it.isComplete() }?.let {
            NtfyAdapter(it) { n -> repo.update { s -> s.copy(ntfy = n.copy(enabled = s.ntfy.enabled)) } }
        }
        "nostr"    -> st.nostr.takeIf { it.isComplete() }?.let {
            NostrAdapter(it) { n -> repo.update { s -> s.copy(nostr = n.copy(enabled = s.nostr.enabled)) } }
        }
        "xmpp", "xmpp2", "xmpp3" -> {
            // Una cuenta XMPP con el mismo JID que una anterior activa no se crea otra vez
            val all = listOf("xmpp" to st.xmpp, "xmpp2" to st.xmpp2, "xmpp3" to st.xmpp3)
            // The enclosing branch only matches these three ids, so first always finds an entry.
            val cfg = all.first { it.first == id }.second
            // Only earlier slots that are on count. For example, if xmpp is "User@Host " and xmpp2
            // is "user@host", both on, xmpp2 yields null after trimming and lowercasing, and xmpp3
            // is checked against both.
            val seenJids = all.takeWhile { it.first != id }
                .filter { it.second.isOn }
                .map { it.second.jid.trim().lowercase() }
            cfg.takeIf { it.isOn && it.jid.trim().lowercase() !in seenJids }
                ?.let { XmppAdapter(it, id) }
        }
        "bluesky"  -> st.bluesky.takeIf { it.isOn }?.let {
            BlueskyAdapter(it) { n -> repo.update { s -> s.copy(bluesky = n.copy(enabled = s.bluesky.enabled)) } }
        }
        "telegram" -> st.telegramBot.takeIf { it.isOn }?.let { cfg ->
            TelegramBotAdapter(cfg) { updated ->
                repo.update { s -> s.copy(telegramBot = updated.copy(enabled = s.telegramBot.enabled)) }
            }
        }
        "discord"  -> st.discord.takeIf { it.isOn() }?.let {
            DiscordAdapter(it) { n -> repo.update { s -> s.copy(discord = n.copy(enabled = s.discord.enabled)) } }
        }
        "session"  -> st.session.takeIf { it.isComplete() }?.let {
            SessionAdapter(it) { n -> repo.update { s -> s.copy(session = n.copy(enabled = s.session.enabled)) } }
        }
        "mastodon" -> st.mastodon.takeIf { it.isOn() }?.let {
            MastodonAdapter(it) { n -> repo.update { s -> s.copy(mastodon = n.copy(enabled = s.mastodon.enabled)) } }
        }
        "github"   -> st.github.takeIf { it.isOn }?.let {
            GitHubAdapter(it) { n -> repo.update { s -> s.copy(github = n.copy(enabled = s.github.enabled)) } }
        }
        "supabase" -> st.supabase.takeIf { it.isOn() }?.let { SupabaseAdapter(it) }
        else -> null
    }

    @Synchronized
    fun rebuild(st: AppState) {
        // stop also clears runScope, so after a rebuild nothing runs until start is called again.
        stop()
        // Channels whose build returns null (off, incomplete or unknown) are simply dropped, and
        // the rest keep ORDER's sequence.
        val list = ORDER.mapNotNull { build(it, st) }.toMutableList()
        // The platform Telegram adapter is used only when the bot config is incomplete and a phone
        // number is set, and it is appended after all ORDER entries.
        if (!st.telegramBot.isComplete && st.telegram["phone"].orEmpty().isNotBlank()) {
            Xyz.platform.telegramAdapter(st, repo)?.let { list.add(it) }
        }
        _adapters.value = list
    }

    @Synchronized
    fun refresh(id: String, st: AppState) {
        // Cancels the old adapter's job before its replacement is built.
        jobs.remove(id)?.cancel()
        val without = _adapters.value.filterNot { it.id == id }
        val new = build(id, st)
        // Los ids que no están en ORDER van al final
        val updated = if (new == null) without
                      else (without + new).sortedBy { ORDER.indexOf(it.id).let { i -> if (i < 0) 99 else i } }
        _adapters.value = updated
        val scope = runScope
        // The new adapter is started only between a start and the next stop or rebuild.
        if (new != null && scope != null) startAdapter(scope, new)
    }

    private fun startAdapter(scope: CoroutineScope, a: ChannelAdapter) {
        // Any job already stored under this id is overwritten in the map. An exception from run is
        // logged and ends only this job.
        jobs[a.id] = scope.launch {
            runCatching { a.run { from, text -> repo.onIncoming(a.id, from, text) } }
                .onFailure { Log.e("XYZ", "Canal ${a.id} terminó con error", it) }
        }
    }

    @Synchronized
    fun start(scope: CoroutineScope) {
        // A second start while any job is active is ignored, and its scope is not adopted.
        if (jobs.values.any { it.isActive }) return
        jobs.clear()
        runScope = scope
        _adapters.value.forEach { startAdapter(scope, it) }
    }

    @Synchronized
    fun stop() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        runScope = null
    }

    /**
     * Reads each adapter's current status snapshot, so the result can be stale immediately.
     */
    fun connectedIds(): List<String> = _adapters.value
        .filter { it.status.value.state == ChannelStatus.State.CONNECTED }
        .map { it.id }

    fun myAddresses(): Map<String, String> = _adapters.value
        .filter { it.myAddress.isNotBlank() }.associate { it.id to it.myAddress }

    suspend fun send(channel: String, to: String, text: String) {
        // Throws IllegalStateException when no adapter with that id is in the list.
        val a = _adapters.value.firstOrNull { it.id == channel }
            ?: error("canal $channel no configurado")
        a.send(to, text)
    }

    /** Envía y devuelve el id nativo, o null si el canal no permite retirar mensajes. */
    suspend fun sendTracked(channel: String, to: String, text: String): String? {
        val a = _adapters.value.firstOrNull { it.id == channel }
            ?: error("canal $channel no configurado")
        // Non-retractable adapters send normally and return null.
        return if (a is RetractableChannel) a.sendRetractable(to, text)
               else { a.send(to, text); null }
    }

    suspend fun retract(channel: String, ref: String): Boolean {
        // Returns false when the channel is missing or not retractable, and true once retract
        // returns.
        val a = _adapters.value.firstOrNull { it.id == channel } as? RetractableChannel ?: return false
        a.retract(ref); return true
    }

    fun submitAuth(channel: String, value: String) {
        // A missing channel is silently ignored.
        _adapters.value.firstOrNull { it.id == channel }?.submitAuth(value)
    }

    companion object {
        /**
         * Fixes both the build order and the position of adapters in the published list.
         */
        val ORDER = listOf("email", "matrix", "ntfy", "nostr", "xmpp", "xmpp2", "xmpp3",
            "bluesky", "telegram", "discord", "session", "mastodon", "github", "supabase")
    }
}
