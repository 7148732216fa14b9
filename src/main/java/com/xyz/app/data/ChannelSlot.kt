package com.xyz.app.data

/** State of a single messaging channel. */
data class ChannelSlot(
    val id: String,
    val label: String,
    val needsAccount: Boolean,
    val configured: Boolean,
    val enabled: Boolean,
    val on: Boolean,
)
