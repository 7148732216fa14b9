package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * GitHub settings for chat: a token, a repository and an issue number.
 *
 * `enabled` switches chat off on this device even when the rest of the config is complete.
 */
@Serializable
data class GitHubConfig(
    val token: String = "",
    val repo: String = "",   // "owner/repo"
    val issue: Int = 0,
    val login: String = "",
    /** Optional cursor; null when unset. */
    val since: String? = null,
    val enabled: Boolean = true,
) {
    /**
     * Needs only a non-blank token and a slash anywhere in repo; issue and login are not checked,
     * so issue 0 still counts.
     */
    val isComplete: Boolean get() = token.isNotBlank() && '/' in repo
    /**
     * Defaults leave enabled true, so any complete config is on.
     */
    val isOn: Boolean get() = enabled && isComplete

    /** The address `repo#issue/login`, or empty when the login is blank or the issue is not positive. */
    val address: String get() = if (login.isNotBlank() && issue > 0) "$repo#$issue/$login" else ""
}
