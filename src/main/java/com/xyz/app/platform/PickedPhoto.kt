package com.xyz.app.platform

/**
 * A photo chosen by the user, in opaque form for the UI. Each platform knows the
 * actual representation and reads the bytes itself (`Platform.compressPhoto(photo)`).
 */
interface PickedPhoto {
    /**
     * The only member, so common code can display a photo but not read it.
     */
    val label: String
}
