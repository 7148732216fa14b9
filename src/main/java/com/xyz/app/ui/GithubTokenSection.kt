/*
 * Renders GitHub settings inputs: a masked token field and an owner/repo field whose edits write
 * straight into the caller's MutableState holders, which own the values. The address from st is
 * shown only when non-blank, followed by fixed setup guidance.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.xyz.app.data.AppState

internal class GithubTokenSection(
    private val st: AppState,
    private val ghTokDelegate: MutableState<String>,
    private val ghRepoDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Delegated reads make this composable recompose when either holder changes.
        val ghTok by ghTokDelegate
        val ghRepo by ghRepoDelegate
        Field("Token (fine-grained)", ghTok, password = true) { ghTokDelegate.value = it }
        Field("Repositorio privado (dueño/repo)", ghRepo) { ghRepoDelegate.value = it }
        if (st.github.address.isNotBlank()) Note("Tu dirección: ${st.github.address}")
        Note("Uno crea un repositorio privado e invita al otro como colaborador. Cada uno crea su token en GitHub → Settings → Developer settings → Fine-grained tokens, solo para ese repositorio y con permiso Issues: Read and write.")
    }
}
