package com.xyz.app.data

import androidx.compose.ui.graphics.ImageBitmap
import com.xyz.app.platform.PickedPhoto
import com.xyz.app.platform.Xyz
import java.io.File
import java.security.MessageDigest
import uniffi.xyz_ffi.vaultDecrypt

/** Encrypted, resized image storage. Blobs are stored encrypted on disk and
 *  decrypted locally with the key carried in the image ref. */
object Media {
    /** Longest-edge cap, in pixels. */
    const val MAX_SIDE = 1600
    /** Upper bound on a downloaded image, in bytes. */
    const val MAX_DOWNLOAD = 16L * 1024 * 1024

    fun dir(): File = File(Xyz.platform.filesDir, "media").also { it.mkdirs() }

    /**
     * Keeps only letters, digits and '-', capped at 64 chars, so an id can't add separators or
     * dots; e.g. "../a/b.c" becomes "abc.bin".
     */
    fun file(id: String): File =
        File(dir(), id.filter { it.isLetterOrDigit() || it == '-' }.take(64) + ".bin")

    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    /** Resize + compress via the platform. Returns [bytes, width, height]. */
    fun compress(photo: PickedPhoto): Triple<ByteArray, Int, Int> =
        Xyz.platform.compressPhoto(photo)

    // ── Decoded-bitmap LRU cache, evicted by measured PIXEL BYTES ──────────
    // The budget is a tenth of the max heap, and each entry is charged its
    // own width×height×4 bytes. Holds only the decrypted bitmap, never the
    // key or ciphertext.
    private val maxCache = Runtime.getRuntime().maxMemory() / 10
    /**
     * Access order: iteration runs from least to most recently used, and every get reorders the
     * map, so reads need the lock too.
     */
    private val cache = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)
    private var cacheBytes = 0L

    /**
     * Counts 4 bytes per pixel; e.g. 1600×1200 is charged 7,680,000 bytes.
     */
    private fun sizeOf(b: ImageBitmap) = b.width.toLong() * b.height * 4

    @Synchronized private fun cacheGet(k: String): ImageBitmap? = cache[k]

    @Synchronized private fun cachePut(k: String, b: ImageBitmap) {
        // A replaced entry's size is given back, so cacheBytes stays the sum of all entries.
        cache.put(k, b)?.let { cacheBytes -= sizeOf(it) }
        cacheBytes += sizeOf(b)
        val iter = cache.iterator()
        // Evicts the oldest entries first; a new bitmap that alone exceeds the budget still stays.
        while (cacheBytes > maxCache && iter.hasNext()) {
            val e = iter.next()
            if (e.key == k) continue // never evict the one we just decoded
            cacheBytes -= sizeOf(e.value)
            iter.remove()
        }
    }

    /** Read + decrypt + decode a stored image at [maxSide] for display.
     *  Cached per (id, size). Null if the file is missing, can't be
     *  decrypted, or can't be decoded. */
    fun load(id: String, ref: ImageRef, maxSide: Int): ImageBitmap? {
        cacheGet("$id@$maxSide")?.let { return it }
        val f = file(id)
        if (!f.exists()) return null
        val plain = runCatching { vaultDecrypt(b64d(ref.key), f.readBytes()) }
            .getOrNull() ?: return null
        return try {
            // The early return still runs finally, so the plaintext is wiped on a decode failure
            // too.
            val bmp = Xyz.platform.decodeImage(plain, maxSide) ?: return null
            cachePut("$id@$maxSide", bmp)
            bmp
        } finally { plain.fill(0) } // wipe the decrypted bytes, keep the bitmap
    }

    /** Delete stored blobs + drop cached bitmaps for [ids]. */
    @Synchronized fun delete(ids: Collection<String>) {
        for (id in ids) {
            file(id).delete()
            // Drop every cached size variant for this id.
            cache.keys.filter { it.startsWith("$id@") }
                .forEach { k -> cache.remove(k)?.let { cacheBytes -= sizeOf(it) } }
        }
    }

    /** Forget all cached bitmaps. */
    @Synchronized fun clearCache() { cache.clear(); cacheBytes = 0L }
}
