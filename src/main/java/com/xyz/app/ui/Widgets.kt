/*
 * Shared Compose pieces for the app's screens: a plain or masked one-line text field, a digit
 * filter for numeric input, helper and section texts, a label-and-switch row, two fixed labels,
 * and a top bar with an optional back button and trailing actions. Colors come from Neon, with
 * green for titles and toggles. Every composable holds no state of its own. Values come in as
 * parameters and user changes go out only through the callbacks, so callers must keep the state
 * and pass it back.
 */
package com.xyz.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Campo de texto de una línea; [password] lo enmascara. */
@Composable
fun Field(
    label: String,
    value: String,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // The field shows only value, so if onChange does not lead the caller to pass the new text
    // back, typing has no visible effect. When password is true, the keyboard argument is ignored
    // and the Password type is used instead.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = cut(6.dp),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
    )
}

/** Solo las cifras de [v], como mucho [max]. */
fun digits(v: String, max: Int): String = v.filter { it.isDigit() }.take(max)

/** Texto de ayuda, en gris verdoso. */
@Composable
fun Note(text: String) {
    Text(text, color = Neon.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
}

/** Título de sección: "// TÍTULO". */
@Composable
fun Section(title: String) {
    // uppercase() does not depend on the device locale, so "ajustes" always shows as "// AJUSTES".
    Text(
        "// ${title.uppercase()}",
        color = Neon.green,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

@Composable
fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label takes all the width left over, so the switch stays at the right edge and a
        // long label wraps instead of pushing the switch out.
        Text(label, modifier = Modifier.weight(1f))
        // Only the checked colors are changed; the unchecked look keeps the Material defaults.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Neon.bg, checkedTrackColor = Neon.green),
        )
    }
}

/** Etiqueta del botón que copia el SQL de Supabase. */
@Composable
fun CopySqlLabel() {
    Text("Copiar SQL")
}

@Composable
fun NostrRelaysLabel() {
    Text("Relés (uno por línea)")
}

/** Barra de arriba: volver y título. */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)?, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // With onBack null, no button is drawn and the title starts at the left edge.
        if (onBack != null) TextButton(onClick = onBack) { Text("<", color = Neon.green) }
        Text(
            title,
            color = Neon.green,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        // Drawn after the weighted title, so actions sit at the right end; the default adds
        // nothing.
        actions()
    }
}
