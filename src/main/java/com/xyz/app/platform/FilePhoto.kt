package com.xyz.app.platform

import java.io.File

/** Una foto elegida en escritorio: el fichero de la propia imagen. */
class FilePhoto(val file: File) : PickedPhoto {
    /**
     * This is only the file name, without its folder.
     */
    override val label get() = file.name
}
