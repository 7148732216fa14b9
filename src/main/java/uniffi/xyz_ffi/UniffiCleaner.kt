package uniffi.xyz_ffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

interface Disposable {
    fun destroy()
}

// Marca para construir un objeto sin objeto Rust detrás (ver XyzCore(noPointer)).
object NoPointer

/**
 * Libera el objeto nativo cuando el de Kotlin deja de ser alcanzable sin que nadie llamara a
 * destroy(). UniffiCleaner.create() (Xyz_ffi.kt) elige la implementación.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

// java.lang.ref.Cleaner, presente desde Java 9.
internal class JavaLangRefCleaner : UniffiCleaner {
    private val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        cleaner.register(value, cleanUpTask).let { cleanable -> object : UniffiCleaner.Cleanable { override fun clean() = cleanable.clean() } }
}

// Alternativa con el limpiador interno de JNA para entornos sin java.lang.ref.Cleaner.
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        cleaner.register(value, cleanUpTask).let { cleanable -> object : UniffiCleaner.Cleanable { override fun clean() = cleanable.clean() } }
}

// XyzCore cruza la frontera como el puntero a su objeto Rust; lower entrega un clon.
public object FfiConverterTypeXyzCore : FfiConverter<XyzCore, Pointer> {
    override fun lower(value: XyzCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): XyzCore = XyzCore(value)

    override fun read(buf: ByteBuffer): XyzCore = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: XyzCore) = 8UL

    override fun write(value: XyzCore, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
