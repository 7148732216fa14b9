package com.xyz.app.platform

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Implementación de escritorio de [SecureFile]: el contenido se cifra con AES-GCM usando la
 * clave maestra que aporta [key]. Formato en disco: IV de 12 bytes seguido del cifrado.
 */
internal class DpapiFile(private val file: File, private val key: () -> ByteArray) : SecureFile {
    private fun spec() = SecretKeySpec(key(), "AES")

    override fun read(): ByteArray? {
        if (!file.exists()) return null
        val raw = file.readBytes()
        // Anything shorter than the 12-byte IV plus one byte is treated as absent.
        if (raw.size < 13) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, spec(), GCMParameterSpec(128, raw, 0, 12))
        // GCM checks the tag here. A wrong key or altered bytes throw instead of returning data.
        return cipher.doFinal(raw, 12, raw.size - 12)
    }

    @Synchronized
    override fun write(data: ByteArray) {
        // A fresh random IV is used on every write, because reusing one with the same GCM key
        // breaks confidentiality.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, spec(), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(data)
        // Escritura atómica: un .tmp y rename, para que un corte a mitad no deje el fichero
        // a medias.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(iv + ct)
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /** Borrado: sobreescribe con ceros y elimina. */
    @Synchronized
    override fun delete() {
        if (!file.exists()) return
        runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
        file.delete()
    }
}
