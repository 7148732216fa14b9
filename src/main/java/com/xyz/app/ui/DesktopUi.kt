package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

import com.xyz.app.platform.BiometricUi
import com.xyz.app.platform.FilePhoto
import com.xyz.app.platform.PickedPhoto
import com.xyz.app.platform.WindowsApi

/** Familia Mono (JetBrains Mono). */
val Mono: FontFamily = FontFamily(
    Font("font/jetbrains_mono_regular.ttf", FontWeight.Normal),
    Font("font/jetbrains_mono_bold.ttf", FontWeight.Bold),
)

/** En el ordenador el Intro envía el mensaje (Shift+Intro hace salto de línea). */
const val ENTER_SENDS: Boolean = true

// --- "Atrás": una pila LIFO de manejadores; gana la pantalla más interna ---

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // Estabiliza onBack para que el Entry no cambie de instancia cada recompose.
    val currentOnBack by rememberUpdatedState(onBack)
    // Created once, with no keys. The lambda reads currentOnBack, so it always calls the latest
    // onBack without replacing the entry on the stack.
    val entry = remember { DesktopBack.Entry(enabled) { currentOnBack() } }
    // Mantén el enabled sincronizado con cada composición.
    SideEffect { entry.enabled = enabled }
    // Keyed on the stable entry, so it registers once when this screen enters composition and
    // leaves the stack when it is disposed.
    DisposableEffect(entry) {
        DesktopBack.add(entry)
        onDispose { DesktopBack.remove(entry) }
    }
}

// --- Elegir foto: el diálogo nativo de archivos ---

@Composable
fun rememberPhotoPicker(onPicked: (PickedPhoto) -> Unit): () -> Unit {
    val currentOnPicked by rememberUpdatedState(onPicked)
    // With no keys, this returns the same lambda on every recomposition. The lambda still calls
    // the latest onPicked.
    return remember {
        {
            // A null from pick() skips onPicked entirely.
            PhotoChooser.pick()?.let { currentOnPicked(FilePhoto(it)) }
        }
    }
}

// --- Escanear un QR: no disponible en escritorio ---

@Composable
fun rememberQrScanner(onResult: (String) -> Unit): (() -> Unit)? = null

// --- Avisos de la pantalla de inicio: ninguno en escritorio ---

@Composable
fun PlatformHomeNotices() {
    // Nada que mostrar en escritorio.
}

// --- Ajustes: solo lo que es de Windows ---

@Composable
fun PlatformSettingsSection() {
    Section("Windows")
    // El autoarranque solo se ofrece si hay un exe al que apuntar.
    val canAutostart = WindowsApi.getAppExe() != null
    // Read from Windows only on first composition. Later changes made outside the app show up only
    // after recomposing from scratch.
    var autostart by remember { mutableStateOf(WindowsApi.autostartEnabled()) }
    if (canAutostart) {
        // A failing setAutostart is swallowed, and the switch then shows whatever state Windows
        // reports.
        SwitchRow(
            label = "Abrir XYZ al iniciar Windows",
            checked = autostart,
            onCheckedChange = { on ->
                runCatching { WindowsApi.setAutostart(on) }
                autostart = WindowsApi.autostartEnabled() // el estado real, no lo que pedimos
            },
        )
    }
    Note(
        "Al cerrar la ventana, XYZ sigue en la bandeja del sistema (junto al reloj) para recibir " +
            "mensajes: doble clic en su icono para volver a abrirla y clic derecho → «Salir de XYZ» " +
            "para cerrarla del todo. En el ordenador, Intro envía el mensaje (Mayús+Intro, salto de " +
            "línea) y Esc vuelve atrás."
    )
}

/** Sin biometría en escritorio. */
@Composable
fun rememberBiometricUi(): BiometricUi? = null
