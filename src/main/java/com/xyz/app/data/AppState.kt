/*
 * Holds the app's persisted state in one immutable record: identity, per-service settings,
 * contacts, groups, messages, outbox bookkeeping, ratchets and user preferences. Every property is
 * a val, so updates go through copy, which yields a new AppState instead of changing this one.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key, and
 * the missing field takes its default. identitySecret and kThreshold default to null. xmpp, xmpp2
 * and xmpp3 are independent values of the same type.
 */
@Serializable
data class AppState(
    val myName: String = "",
    val identitySecret: String? = null,
    val email: EmailConfig = EmailConfig(),
    val matrix: MatrixConfig = MatrixConfig(),
    val telegram: Map<String, String> = emptyMap(),
    val ntfy: NtfyConfig = NtfyConfig(),
    val nostr: NostrConfig = NostrConfig(),
    val xmpp: XmppConfig = XmppConfig(),
    val xmpp2: XmppConfig = XmppConfig(),
    val xmpp3: XmppConfig = XmppConfig(),
    val bluesky: BlueskyConfig = BlueskyConfig(),
    val telegramBot: TelegramBotConfig = TelegramBotConfig(),
    val discord: DiscordConfig = DiscordConfig(),
    val session: SessionConfig = SessionConfig(),
    val mastodon: MastodonConfig = MastodonConfig(),
    val github: GitHubConfig = GitHubConfig(),
    val supabase: SupabaseConfig = SupabaseConfig(),
    val kThreshold: Int? = null,
    val contacts: List<ContactRecord> = emptyList(),
    val groups: List<GroupRecord> = emptyList(),
    val lastRead: Map<String, Long> = emptyMap(),
    val muted: Map<String, Long> = emptyMap(),
    val messages: List<ChatMessage> = emptyList(),
    val completedIds: List<String> = emptyList(),
    val pendingRetract: List<RetractRef> = emptyList(),
    val chansPending: List<String> = emptyList(),
    val announcedAddrs: Map<String, String> = emptyMap(),
    val outbox: List<OutFrag> = emptyList(),
    val outboxSent: Map<String, Int> = emptyMap(),
    val ratchets: Map<String, String> = emptyMap(),
    val incognitoKeyboard: Boolean = true,
    val onboarded: Boolean = false,
    val soundOn: Boolean = true,
    val vibrateOn: Boolean = true,
    val hapticsOn: Boolean = true,
)
