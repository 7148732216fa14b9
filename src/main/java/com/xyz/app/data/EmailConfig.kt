package com.xyz.app.data

import kotlinx.serialization.Serializable

/**
 * Cuenta de correo: se envía por SMTP y se recibe por IMAP con la misma dirección y contraseña.
 * Con [tls], los puertos 993 y 465 usan TLS directo y los demás STARTTLS obligatorio.
 */
@Serializable
data class EmailConfig(
    val address: String = "",
    val password: String = "",
    val imapHost: String = "",
    val imapPort: Int = 993,
    val smtpHost: String = "",
    val smtpPort: Int = 465,
    val tls: Boolean = true,
    val enabled: Boolean = true,
) {
    fun isComplete() = '@' in address && password.isNotBlank() && imapHost.isNotBlank() && smtpHost.isNotBlank()
    fun isOn() = enabled && isComplete()
}
