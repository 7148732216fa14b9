/*
 * Serializable image reference; when decoding, url, w, h and exp fall back to their defaults if
 * absent.
 */
package com.xyz.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageRef(
    val url: String = "",
    val key: String,
    val sha: String,
    val size: Long,
    val w: Int = 0,
    val h: Int = 0,
    val exp: Long = 0,
)
