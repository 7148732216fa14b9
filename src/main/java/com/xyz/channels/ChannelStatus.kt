package com.xyz.channels

/** Estado de un canal, con un mensaje para el usuario cuando hay error. */
data class ChannelStatus(val state: State, val message: String? = null) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, ERROR, NEEDS_AUTH }

    companion object {
        val disconnected = ChannelStatus(State.DISCONNECTED)
        val connecting = ChannelStatus(State.CONNECTING)
        val connected = ChannelStatus(State.CONNECTED)
        fun error(message: String) = ChannelStatus(State.ERROR, message)
        fun needsAuth(message: String) = ChannelStatus(State.NEEDS_AUTH, message)
    }
}
