package com.xyz.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val PAGES = listOf(
    "Fragmentos" to "Cada mensaje se cifra en tu ordenador y se parte en fragmentos. Basta con que " +
        "lleguen k de ellos para rehacerlo; con menos, nadie puede leer nada.",
    "Canales" to "Cada fragmento viaja por un canal distinto: Session, ntfy, Nostr, XMPP, Matrix, " +
        "correo, Bluesky, Mastodon, Telegram, Discord, GitHub, Supabase. Actívalos en Ajustes: " +
        "cuantos más tengáis en común, mejor.",
    "Contactos" to "Empareja a cada contacto intercambiando vuestros códigos y comprobad que la " +
        "huella coincide.",
    "PIN" to "Protege XYZ con un PIN en Ajustes → Seguridad: bloqueada, los mensajes quedan " +
        "cifrados. Un PIN de pánico lo borra todo.",
)

/** Unas páginas de introducción; [onDone] al terminar o saltarlas. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    var page by remember { mutableIntStateOf(0) }
    val (title, text) = PAGES[page]
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Column(Modifier.widthIn(max = 420.dp)) {
            Text("// ${page + 1}/${PAGES.size}", color = Neon.muted)
            Text(title, color = Neon.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            Text(text)
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDone) { Text("Saltar", color = Neon.muted) }
                Button(onClick = { if (page < PAGES.lastIndex) page++ else onDone() }, shape = cut(8.dp)) {
                    Text(if (page < PAGES.lastIndex) "Siguiente" else "Empezar")
                }
            }
        }
    }
}
