package com.xyz.app.data

val DEFAULT_NOSTR_RELAYS: List<String> =
    listOf("wss://relay.damus.io", "wss://nos.lol", "wss://relay.primal.net")

const val PHOTO_PLACEHOLDER = "📷 Foto"
const val GROUP_PREFIX = "grp:"
/** Capability level this build advertises. */
const val MY_CAPS = 2

/** Normalize + uppercase a fingerprint for display/compare (strips spaces/newlines). */
fun fpKey(fp: String): String = fp.filterNot { it.isWhitespace() }.uppercase()

/** Prefix that marks an envelope payload. */
const val ENVELOPE_PREFIX = "\u0002XYZ"

/**
 * Account routes pass true as the third field and use completeness as the configured flag; the row
 * counts as on only when it is both complete and enabled.
 */
private fun accountSlot(id: String, label: String, complete: Boolean, enabled: Boolean): ChannelSlot =
    ChannelSlot(id, label, true, complete, enabled, complete && enabled)

/** Every configurable route as a settings row. */
fun channelSlots(st: AppState): List<ChannelSlot> = listOf(
    ChannelSlot("session", "Session", false, st.session.seed.isNotBlank(), st.session.enabled, st.session.isComplete()),
    ChannelSlot("ntfy", "ntfy", false, st.ntfy.topic.isNotBlank(), st.ntfy.enabled, st.ntfy.isComplete()),
    ChannelSlot("nostr", "Nostr", false, st.nostr.secret.isNotBlank(), st.nostr.enabled, st.nostr.isComplete()),
    accountSlot("xmpp", "XMPP 1", st.xmpp.isComplete, st.xmpp.enabled),
    accountSlot("xmpp2", "XMPP 2", st.xmpp2.isComplete, st.xmpp2.enabled),
    accountSlot("xmpp3", "XMPP 3", st.xmpp3.isComplete, st.xmpp3.enabled),
    accountSlot("matrix", "Matrix", st.matrix.isComplete, st.matrix.enabled),
    accountSlot("email", "Email", st.email.isComplete(), st.email.enabled),
    accountSlot("bluesky", "Bluesky", st.bluesky.isComplete, st.bluesky.enabled),
    accountSlot("mastodon", "Mastodon", st.mastodon.isComplete(), st.mastodon.enabled),
    accountSlot("telegram", "Telegram", st.telegramBot.isComplete, st.telegramBot.enabled),
    accountSlot("discord", "Discord", st.discord.isComplete(), st.discord.enabled),
    accountSlot("github", "GitHub", st.github.isComplete, st.github.enabled),
    accountSlot("supabase", "Supabase", st.supabase.isComplete(), st.supabase.enabled),
)

/** Ids of the channels currently ON. */
fun enabledChannelIds(st: AppState): Set<String> =
    channelSlots(st).filter { it.on }.map { it.id }.toSet()

/** Channels in MY enabled set that this contact also has and the peer hasn't turned off. */
fun channelsWith(c: ContactRecord, mine: Set<String>): List<String> =
    mine.filter { it in c.channels && c.peerChannels?.contains(it) != false }

/** This contact's channels that the peer has OFF, sorted. */
fun channelsOffByPeer(c: ContactRecord): List<String> {
    // Null means the peer sent no channel list, so nothing is reported off, matching channelsWith,
    // which then allows every shared channel.
    val on = c.peerChannels ?: return emptyList()
    // Sorted for a stable order; only this contact's own channels are checked.
    return c.channels.keys.filter { it !in on }.sorted()
}
