package com.xyz.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.xyz.app.data.Repository

/** Primer arranque: el nombre con el que te verán tus contactos; crea la identidad. */
@Composable
fun SetUsernameScreen(repo: Repository) {
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("XYZ", color = Neon.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(24.dp))
        Column(Modifier.widthIn(max = 360.dp)) {
            Field("Tu nombre", name) { name = it.take(40) }
            Note("Lo verán tus contactos al emparejaros. Tu identidad se crea en este ordenador y no sale de él.")
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    runCatching { repo.createProfile(name.trim()) }
                        .onFailure { error = it.message ?: "No se pudo crear la identidad" }
                },
                enabled = name.isNotBlank(),
                shape = cut(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Crear identidad") }
            error?.let { Text(it, color = Neon.red, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}
