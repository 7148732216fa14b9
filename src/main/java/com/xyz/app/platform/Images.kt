package com.xyz.app.platform

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Image decoding, scaling, EXIF orientation and JPEG encoding. Uses the JDK's `javax.imageio`
 * for I/O and `java.awt` for drawing, with Skia (via desktop Compose) as a decoding fallback.
 */
object Images {
    /**
     * Decode image bytes → `BufferedImage`. Tries `javax.imageio` first and falls back to Skia
     * (via Compose: `Image` → bitmap → AWT image) for formats ImageIO doesn't know.
     * Returns null if neither decoder recognizes the data.
     */
    fun read(bytes: ByteArray): BufferedImage? =
        runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: runCatching {
                // Any exception from either decoder is caught. ImageIO returning null for an
                // unknown format also falls through to Skia, so bad bytes yield null rather than
                // throwing.
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap().toAwtImage()
            }.getOrNull()

    /**
     * Scale `src` so its longest side is ≤ [maxSide], preserving proportions. If it's already
     * small enough, return an RGB copy at the same size. This does the downscale in steps
     * (halving the size while it's ≥2x the target and finishing at the exact target) for
     * greater quality than scaling from the original size directly.
     */
    fun scaleDown(src: BufferedImage, maxSide: Int): BufferedImage {
        // resize always builds a new opaque RGB image, so even the early return below never hands
        // back src itself.
        var cur = resize(src, src.width, src.height) // local copy without upscaling
        val longest = maxOf(src.width, src.height)
        if (longest <= maxSide) return cur
        val s = maxSide.toDouble() / longest
        // Example: 4000x3000 with maxSide 1000 gives s = 0.25 and a target of 1000x750. max(1, …)
        // keeps a very thin side from rounding to 0 px.
        val tw = max(1, (src.width * s).roundToInt())
        val th = max(1, (src.height * s).roundToInt())
        // Gradual halving: each step stays ≥2x the target, so the bilinear scaler has detail
        // to average.
        while (cur.width / 2 >= tw && cur.height / 2 >= th) {
            cur = resize(cur, cur.width / 2, cur.height / 2)
        }
        // A last resize happens only when halving didn't land exactly on the target, as in the
        // example above.
        return if (cur.width == tw && cur.height == th) cur else resize(cur, tw, th)
    }

    /** Draw `src` scaled to WxH on a new RGB BufferedImage (flattens transparency on white). */
    private fun resize(src: BufferedImage, w: Int, h: Int): BufferedImage {
        // TYPE_INT_RGB has no alpha. The white fill comes first so transparent source pixels end
        // up white instead of black.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    /**
     * Apply an EXIF orientation value to a decoded image, since [read] hands back the pixels
     * unrotated. Values 3/4 rotate 180°, 5/6 rotate 90°, 7/8 rotate 270°; mirroring is not
     * applied. Any other value returns the image unchanged.
     */
    fun orient(img: BufferedImage, orientation: Int): BufferedImage {
        val deg = when (orientation) {
            3, 4 -> 180
            5, 6 -> 90
            7, 8 -> 270
            else -> 0
        }
        if (deg == 0) return img
        val w = img.width; val h = img.height
        // A 90° or 270° turn swaps width and height.
        val (nw, nh) = if (deg == 180) w to h else h to w
        val out = BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        val t = AffineTransform()
        when (deg) {
            // Translate after rotate maps (x, y) to (nw - y, x), which keeps the rotated pixels
            // inside the nw×nh canvas. The 180° and 270° cases shift the same way.
            90 -> { t.translate(nw.toDouble(), 0.0); t.rotate(Math.PI / 2) }
            180 -> { t.translate(nw.toDouble(), nh.toDouble()); t.rotate(Math.PI) }
            270 -> { t.translate(0.0, nh.toDouble()); t.rotate(-Math.PI / 2) }
        }
        g.drawImage(img, t, null)
        g.dispose()
        return out
    }

    /**
     * Read the EXIF `Orientation` tag (0x0112) from a JPEG. Walks the JPEG segments up to the
     * APP1 (Exif) segment and reads its TIFF header (byte order + IFD0). Returns 1 (upright)
     * if the data is not a JPEG, has no EXIF, or the tag is missing. Never throws: any parsing
     * error collapses to 1.
     */
    fun exifOrientation(b: ByteArray): Int {
        return try {
            if (b.size < 4 || b[0].toInt() and 0xFF != 0xFF || b[1].toInt() and 0xFF != 0xD8) return 1
            var i = 2
            while (i + 4 <= b.size) {
                if (b[i].toInt() and 0xFF != 0xFF) return 1 // bad marker: stop
                val marker = b[i + 1].toInt() and 0xFF
                // The big-endian segment length counts its own two bytes but not the marker. That
                // is why the next marker sits at i + 2 + len.
                val len = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
                if (marker == 0xDA) return 1 // start of scan image data has begun: no usable Exif
                if (marker == 0xE1) { // APP1: check for "Exif\0\0" header
                    // Only "Exif" is compared; the two following zero bytes are skipped. TIFF data
                    // starts 10 bytes after the marker: marker 2 + length 2 + "Exif\0\0" 6.
                    val hdr = String(b, i + 4, 4, Charsets.US_ASCII)
                    if (hdr == "Exif") {
                        val t = i + 10 // TIFF start = right after "Exif\0\0"
                        // "II" means little-endian. Any other byte is read as big-endian.
                        val little = b[t] == 'I'.code.toByte()
                        // The IFD0 offset is relative to the TIFF start, not to the file.
                        val ifd0 = t + readU32(little, b, t + 4)
                        val count = readU16(little, b, ifd0)
                        for (k in 0 until count) {
                            // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4. A SHORT
                            // value sits in the first 2 bytes of the value field.
                            val e = ifd0 + 2 + k * 12
                            if (readU16(little, b, e) == 0x0112) return readU16(little, b, e + 8)
                        }
                        return 1
                    }
                }
                i += 2 + len
            }
            1
        } catch (_: Throwable) {
            1
        }
    }

    private fun readU16(little: Boolean, b: ByteArray, pos: Int): Int =
        if (little) {
            (b[pos].toInt() and 0xFF) or ((b[pos + 1].toInt() and 0xFF) shl 8)
        } else {
            ((b[pos].toInt() and 0xFF) shl 8) or (b[pos + 1].toInt() and 0xFF)
        }

    private fun readU32(little: Boolean, b: ByteArray, pos: Int): Int =
        if (little) {
            (readU16(little, b, pos)) or (readU16(little, b, pos + 2) shl 16)
        } else {
            (readU16(little, b, pos) shl 16) or (readU16(little, b, pos + 2))
        }

    fun jpeg(img: BufferedImage, quality: Float): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val params = writer.defaultWriteParam.apply {
            // compressionQuality can only be set in explicit mode. The quality must be within
            // 0..1, or the setter throws.
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality
        }
        val bos = ByteArrayOutputStream()
        // use closes the stream, flushing the encoded data into bos before toByteArray runs.
        ImageIO.createImageOutputStream(bos).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(img, null, null), params)
        }
        writer.dispose()
        return bos.toByteArray()
    }
}
