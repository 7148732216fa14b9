package uniffi.xyz_ffi

/**
 * Errores declarados por el núcleo. FfiConverterTypeFfiError los lee del búfer de error con la
 * etiqueta Int 1 a 6, en el orden de las variantes de abajo.
 */
sealed class FfiException : Exception() {
    class BadFragment(val `msg`: String) : FfiException() {
        override val message
            get() = "msg=${`msg`}"
    }

    class Replay : FfiException()

    class UnknownContact : FfiException()

    class BadPairing : FfiException()

    class Crypto(val `msg`: String) : FfiException() {
        override val message
            get() = "msg=${`msg`}"
    }

    class InvalidParams(val `msg`: String) : FfiException() {
        override val message
            get() = "msg=${`msg`}"
    }

    // Se pasa como manejador a uniffiRustCallWithError(FfiException).
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException = FfiConverterTypeFfiError.lift(error_buf)
    }
}

// Pánicos de Rust y estados de llamada inesperados.
class InternalException(message: String) : Exception(message)
