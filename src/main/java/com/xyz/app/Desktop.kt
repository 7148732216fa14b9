package com.xyz.app

import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Image
import javax.imageio.ImageIO

/** true cuando la interfaz corre en el ordenador. */
val LocalIsDesktop = staticCompositionLocalOf { false }

/** Icono de la ventana (AWT), leído de xyz.png. */
object AppIcon {
    private val img: Image by lazy {
        ImageIO.read(AppIcon::class.java.classLoader.getResource("xyz.png"))
    }

    fun image(): Image = img
}

/**
 * Avisos de mensajes del escritorio: Main asigna las acciones y un clic en el aviso de la
 * bandeja las dispara.
 */
object DesktopNotifications {
    @Volatile var onOpenChat: ((String) -> Unit)? = null
    @Volatile var onReadChat: ((String) -> Unit)? = null
    @Volatile var onShow: (() -> Unit)? = null

    /** Clic en el aviso: abre su chat y lo marca leído; sin chat (remitentes ocultos), solo
     *  trae la ventana. */
    fun clicked(chatKey: String?) {
        if (chatKey == null) { onShow?.invoke(); return }
        onOpenChat?.invoke(chatKey)
        onReadChat?.invoke(chatKey)
    }
}
