/*
 * Defines the serializable message payload, with every field optional so a partial or older
 * payload still decodes; the trailing comments mark the group-related fields.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so keys missing from the input decode to that default instead of
 * failing.
 */
@Serializable
data class Envelope(
    val v: Int = 1,
    val id: String? = null,
    val t: String? = null,
    val ttl: Int = 0,
    val del: List<String>? = null,
    val clear: Boolean = false,
    val timer: Int? = null,
    val ack: String? = null,
    // group fields
    val g: String? = null,            // group id
    val gname: String? = null,        // group name
    val gmembers: List<String>? = null, // member fingerprints
    val gadmin: String? = null,       // admin fingerprint
    val gleave: Boolean = false,
    val chans: List<String>? = null,
    val chansAt: Long = 0L,
    val addrs: Map<String, String>? = null,
    val cap: Int = 0,
    val img: ImageRef? = null,
)
