package com.xyz.app.data

/**
 * Only who and preview may be null.
 */
data class IncomingBanner(
    val chat: String,
    val title: String,
    val who: String?,
    val preview: String?,
    val group: Boolean,
)
