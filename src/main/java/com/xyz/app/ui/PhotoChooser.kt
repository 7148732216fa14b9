package com.xyz.app.ui

import java.awt.FileDialog
import java.io.File

/** El diálogo nativo de archivos para elegir una foto. */
object PhotoChooser {
    private val EXTS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    /** El archivo elegido, o null si se cancela. */
    fun pick(): File? {
        val d = FileDialog(DesktopWindow.current, "Elegir foto", FileDialog.LOAD)
        d.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in EXTS }
        // En Windows el filtro de nombre no se aplica: el patrón sí.
        d.file = "*.jpg;*.jpeg;*.png;*.gif;*.bmp;*.webp"
        d.isVisible = true
        val name = d.file ?: return null
        return File(d.directory, name)
    }
}
