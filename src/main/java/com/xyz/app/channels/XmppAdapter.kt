/*
 * XMPP channel adapter built on Smack. run loops forever: it connects and logs in on an IO thread,
 * registers a chat listener, then passes incoming fragments to onIncoming one at a time until the
 * connection drops. Smack calls the listener on its own threads, so each matching message body is
 * queued in an unbounded channel, and run takes them from that channel in order. Any failure sets
 * an error status, waits with doubling backoff and reconnects. send reuses the connection that run
 * stores in conn, so sending only works while run holds a logged-in connection.
 */
package com.xyz.app.channels

import com.xyz.app.data.XmppConfig
import com.xyz.app.platform.Log
import com.xyz.app.platform.Xyz
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate

/**
 * Canal XMPP: mensajes de chat entre JIDs. Hay hasta tres cuentas, cada una con su [id].
 * Sin [XmppConfig.requireTls] se usa TLS solo si el servidor lo ofrece.
 */
class XmppAdapter(private val cfg: XmppConfig, override val id: String) : ChannelAdapter {

    override val myAddress = cfg.jid.trim()
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    @Volatile private var conn: XMPPTCPConnection? = null

    private fun connect(): XMPPTCPConnection {
        val b = XMPPTCPConnectionConfiguration.builder()
            .setXmppAddressAndPassword(myAddress, cfg.password)
            .setSecurityMode(if (cfg.requireTls) SecurityMode.required else SecurityMode.ifpossible)
            .setResource("xyz")
        // Host and port are applied only when configured; otherwise the builder's defaults for the
        // JID apply.
        if (cfg.host.isNotBlank()) b.setHost(cfg.host.trim())
        if (cfg.port > 0) b.setPort(cfg.port)
        // connect() and login() throw on failure, and run's catch turns that into an error status
        // and a retry.
        return XMPPTCPConnection(b.build()).apply { connect(); login() }
    }

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        // Runs once per run call, before the first connection attempt, not on every reconnect.
        Xyz.platform.prepareXmpp()
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            // Smack entrega en sus hilos: los mensajes esperan aquí su turno para onIncoming.
            val inbox = Channel<Pair<String, String>>(Channel.UNLIMITED)
            try {
                _status.value = ChannelStatus.connecting
                val c = withContext(Dispatchers.IO) { connect() }
                conn = c
                // Each connection gets a fresh inbox channel and listener, and this listener
                // captures only this attempt's inbox.
                ChatManager.getInstanceFor(c).addIncomingListener { from, message, _ ->
                    val body = message.body ?: return@addIncomingListener
                    if (FRAGMENT_REGEX.containsMatchIn(body)) inbox.trySend(from.asBareJid().toString() to body)
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                // Cada 10 s sin mensajes se comprueba que la conexión sigue viva.
                while (c.isConnected) {
                    // A timeout gives null, and continue rechecks isConnected; a message is
                    // delivered before the next check.
                    val (from, text) = withTimeoutOrNull(10_000) { inbox.receive() } ?: continue
                    onIncoming(from, text)
                }
                // The connection closed without throwing; raising here sends it through the same
                // error-and-backoff path.
                error("conexión cerrada")
            } catch (e: Exception) {
                // Rethrows when the coroutine is cancelled, so a shutdown is neither logged as an
                // error nor retried.
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "$id: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // 5 s, 10 s, 20 s… hasta 300 s; una conexión correcta lo devuelve a 5 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            } finally {
                // NonCancellable lets disconnect finish even during cancellation; its own failures
                // are ignored.
                conn?.let { c -> withContext(Dispatchers.IO + NonCancellable) { runCatching { c.disconnect() } } }
                conn = null
            }
        }
        // Reached only once the coroutine is no longer active.
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) = withContext(Dispatchers.IO) {
        // Throws unless run currently holds an authenticated connection.
        val c = conn?.takeIf { it.isAuthenticated } ?: error("XMPP sin conexión")
        ChatManager.getInstanceFor(c).chatWith(JidCreate.entityBareFrom(to.trim())).send(text)
    }
}
