package com.xyz.app.channels

import com.xyz.app.data.EmailConfig
import com.xyz.app.platform.Log
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import com.xyz.channels.FRAGMENT_REGEX
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import jakarta.mail.search.SubjectTerm
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Canal por correo: cada fragmento es un mail con asunto [SUBJECT] entre dos direcciones.
 * Se envía por SMTP y se recibe sondeando INBOX por IMAP; los mails tomados se borran.
 * Los demás correos del buzón no se tocan.
 */
class EmailAdapter(private val cfg: EmailConfig) : ChannelAdapter {

    override val id = "email"
    override val myAddress = cfg.address.trim()
    private val _status = MutableStateFlow(ChannelStatus.disconnected)
    override val status: StateFlow<ChannelStatus> = _status

    private val session: Session = Session.getInstance(Properties().apply {
        put("mail.smtp.host", cfg.smtpHost.trim())
        put("mail.smtp.port", cfg.smtpPort.toString())
        put("mail.smtp.auth", "true")
        security("imap", cfg.imapPort)
        security("smtp", cfg.smtpPort)
        for (p in listOf("imap", "smtp")) {
            put("mail.$p.connectiontimeout", "20000")
            put("mail.$p.timeout", "30000")
        }
    })

    // Con TLS, 993 y 465 son TLS directo; los demás puertos exigen STARTTLS.
    private fun Properties.security(proto: String, port: Int) {
        if (!cfg.tls) return
        if (port == 993 || port == 465) put("mail.$proto.ssl.enable", "true")
        else { put("mail.$proto.starttls.enable", "true"); put("mail.$proto.starttls.required", "true") }
    }

    override suspend fun run(onIncoming: suspend (fromAddress: String, text: String) -> Unit) {
        // Cancelado el canal (apagado, cambiado o al salir), el estado vuelve a desconectado.
        currentCoroutineContext().job.invokeOnCompletion { if (it != null) _status.value = ChannelStatus.disconnected }
        var backoff = 5_000L
        while (currentCoroutineContext().isActive) {
            val store = session.getStore("imap")
            try {
                _status.value = ChannelStatus.connecting
                val inbox = withContext(Dispatchers.IO) {
                    store.connect(cfg.imapHost.trim(), cfg.imapPort, myAddress, cfg.password)
                    store.getFolder("INBOX").apply { open(Folder.READ_WRITE) }
                }
                _status.value = ChannelStatus.connected
                backoff = 5_000L
                while (currentCoroutineContext().isActive) {
                    val taken = withContext(Dispatchers.IO) {
                        // La búsqueda la hace el servidor; el contenido solo se baja de estos.
                        inbox.search(SubjectTerm(SUBJECT)).mapNotNull { m ->
                            val text = (m.content as? String)?.trim() ?: return@mapNotNull null
                            if (!FRAGMENT_REGEX.containsMatchIn(text)) return@mapNotNull null
                            val from = (m.from?.firstOrNull() as? InternetAddress)?.address.orEmpty()
                            Triple(m, from, text)
                        }
                    }
                    for ((m, from, text) in taken) {
                        onIncoming(from, text)
                        // Ya entregado: se marca para borrar; expunge lo quita del buzón.
                        withContext(Dispatchers.IO) { m.setFlag(Flags.Flag.DELETED, true) }
                    }
                    if (taken.isNotEmpty()) withContext(Dispatchers.IO) { inbox.expunge() }
                    delay(10_000)
                }
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Log.w("XYZ", "email: ${e.message}")
                _status.value = ChannelStatus.error(e.message ?: "error de conexión")
                delay(backoff)
                // 5 s, 10 s, 20 s… hasta 300 s; una conexión correcta lo devuelve a 5 s.
                backoff = (backoff * 2).coerceAtMost(300_000L)
            } finally {
                withContext(Dispatchers.IO + NonCancellable) { runCatching { store.close() } }
            }
        }
        _status.value = ChannelStatus.disconnected
    }

    override suspend fun send(to: String, text: String) = withContext(Dispatchers.IO) {
        val msg = MimeMessage(session).apply {
            setFrom(InternetAddress(myAddress))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.trim()))
            subject = SUBJECT
            setText(text, "UTF-8")
        }
        Transport.send(msg, myAddress, cfg.password)
    }

    private companion object {
        const val SUBJECT = "XYZ"
    }
}
