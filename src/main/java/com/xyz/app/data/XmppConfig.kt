package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * XMPP connection settings.
 *
 *   - [jid]   bare JID like `me@xmpp.example`. Required.
 *   - [password] account password. Required.
 *   - [host]  optional host override.
 *   - [port]  optional explicit port; 0 when not set.
 *   - [requireTls] whether TLS is required. Default true.
 *   - [enabled] master toggle so you can keep creds saved without dialling in.
 */
@Serializable
data class XmppConfig(
    val jid: String = "",
    val password: String = "",
    val host: String = "",
    val port: Int = 0,
    val requireTls: Boolean = true,
    val enabled: Boolean = true,
) {
    /**
     * Only checks that an '@' appears somewhere and the password has non-whitespace; host and port
     * may stay empty or zero.
     */
    val isComplete: Boolean get() = jid.contains('@') && password.isNotBlank()
    /**
     * A default config is enabled but incomplete, so it stays off until credentials are filled in.
     */
    val isOn: Boolean get() = enabled && isComplete
}
