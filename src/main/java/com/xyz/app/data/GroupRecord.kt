/*
 * Serializable group chat record, keyed by its id with GROUP_PREFIX prepended.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

/** A group chat. */
@Serializable
data class GroupRecord(
    val id: String,
    val name: String,
    val memberFps: List<String>,
    val adminFp: String,
    val timerSec: Int = 0,
    val left: Boolean = false,
) {
    /**
     * Has no backing field, so it is recomputed on each read and never serialized.
     */
    val key: String get() = "$GROUP_PREFIX$id"
}
