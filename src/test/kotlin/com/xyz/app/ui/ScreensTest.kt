/*
 * Compose UI tests that drive real screens against a Repository stored in a temporary folder.
 * app() builds a fresh instance in a subfolder and points all three Xyz globals at it. The screens
 * are composed without a repository argument, so they act on whichever instance app() set last.
 * Nodes are found by their visible text or by hasSetTextAction, so changing a label or adding a
 * second text field breaks the lookups.
 */
package com.xyz.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.xyz.app.data.Repository
import com.xyz.app.platform.DesktopPlatform
import com.xyz.app.platform.Xyz
import com.xyz.app.security.AppLock
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    @TempDir lateinit var dir: File

    /** Una instancia de la app con sus datos en [sub]. */
    private fun app(sub: String = "a"): Repository {
        // mkdirs ensures the subfolder exists before DesktopPlatform uses it.
        Xyz.platform = DesktopPlatform(File(dir, sub).apply { mkdirs() })
        Xyz.lock = AppLock()
        // The repository is initialized before it becomes Xyz.repo.
        return Repository().also { it.init(); Xyz.repo = it }
    }

    /** Yo con un contacto (Bea) ya emparejado; devuelve mi repositorio y el id del contacto. */
    private fun paired(): Pair<Repository, String> {
        // Bea's instance in folder "b" exists only to produce a code. The next app() call moves
        // the globals to Ana, and nothing is relayed, so only Ana holds the contact.
        val code = app("b").run { createProfile("Bea"); myPairingCode() }
        val repo = app().apply { createProfile("Ana") }
        return repo to repo.addContact(code).id
    }

    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun lockScreenRejectsWrongPinAndOpensWithTheRightOne() = runComposeUiTest {
        app()
        val lock = Xyz.lock
        runBlocking { lock.setPin("1234") }
        lock.lockNow()
        setContent { BiometricGate(lock) { Text("DENTRO") } }
        // A wrong PIN must show the warning with 4 attempts left. The right PIN then reveals the
        // gated content and unlocks.
        onNode(hasSetTextAction()).performTextInput("9999")
        onNodeWithText("Desbloquear").performClick()
        waitForText("PIN incorrecto. Intentos antes del bloqueo: 4")
        onNode(hasSetTextAction()).performTextInput("1234")
        onNodeWithText("Desbloquear").performClick()
        waitForText("DENTRO")
        assertEquals(false, lock.locked.value)
    }

    @Test
    fun newProfileGoesThroughTheIntroToHome() = runComposeUiTest {
        val repo = app()
        setContent { App(null) {} }
        onNodeWithText("Tu nombre").performTextInput("Ana")
        onNodeWithText("Crear identidad").performClick()
        waitForText("Siguiente")
        assertTrue(repo.hasProfile())
        assertEquals("Ana", repo.state.value.myName)
        // Keeps pressing "Siguiente" until it is gone, whatever the number of intro pages.
        // "Empezar" then leads home, recognised by "+ Contacto".
        while (onAllNodesWithText("Siguiente").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Siguiente").performClick()
        onNodeWithText("Empezar").performClick()
        waitForText("+ Contacto")
        assertTrue(repo.getOnboarded())
    }

    @Test
    fun pairingShowsMyCodeAndAddsAPastedOne() = runComposeUiTest {
        val code = app("b").run { createProfile("Bea"); myPairingCode() }
        val repo = app().apply { createProfile("Ana") }
        setContent { PairingScreen {} }
        // My own code is shown as a text node, while Bea's pasted code becomes a contact named
        // Bea.
        onNodeWithText(repo.myPairingCode()).assertExists()
        onNodeWithText("Pega aquí su código").performTextInput(code)
        onNodeWithText("Añadir contacto").performClick()
        waitForText("Contacto añadido: Bea")
        assertEquals(listOf("Bea"), repo.state.value.contacts.map { it.name })
        // Un código roto se queda en un aviso.
        onNodeWithText("Pega aquí su código").performTextInput("PAIR1.roto")
        onNodeWithText("Añadir contacto").performClick()
        waitForText("El código no es válido")
    }

    @Test
    fun chatSendsWithEnterAndDeletesOnRightClick() = runComposeUiTest {
        val (repo, bea) = paired()
        setContent { ChatScreen(bea) {} }
        onNode(hasSetTextAction()).performTextInput("hola Bea")
        // Pressing Enter in the field sends the message.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForText("hola Bea")
        assertEquals(listOf("hola Bea"), repo.messagesFor(repo.state.value, bea).map { it.text })
        // Right-clicking a message opens the menu that holds "Borrar".
        onNodeWithText("hola Bea").performMouseInput { rightClick() }
        onNodeWithText("Borrar").performClick()
        waitUntil(timeoutMillis = 10_000) { repo.messagesFor(repo.state.value, bea).isEmpty() }
    }

    @Test
    fun chatMenuMutesUnmutesAndClearsAfterConfirming() = runComposeUiTest {
        val (repo, bea) = paired()
        repo.sendText(bea, "uno")
        setContent { ChatScreen(bea) {} }
        waitForText("uno")
        onNodeWithText("⋮").performClick()
        onNodeWithText("Silenciar").performClick()
        // Mutes for the "1 hora" option, then unmutes from the same "⋮" menu.
        onNodeWithText("1 hora").performClick()
        waitUntil(timeoutMillis = 10_000) { repo.isMuted(repo.state.value, bea) }
        onNodeWithText("⋮").performClick()
        onNodeWithText("Activar avisos").performClick()
        waitUntil(timeoutMillis = 10_000) { !repo.isMuted(repo.state.value, bea) }
        onNodeWithText("⋮").performClick()
        onNodeWithText("Vaciar chat").performClick()
        // Nada se borra hasta confirmar.
        assertEquals(1, repo.messagesFor(repo.state.value, bea).count { !it.system })
        // Only confirming with "Vaciar" clears the chat. The check skips system entries and counts
        // only the user's messages.
        onNodeWithText("Vaciar").performClick()
        waitUntil(timeoutMillis = 10_000) { repo.messagesFor(repo.state.value, bea).none { !it.system } }
    }

    @Test
    fun homeCreatesAGroupFromContacts() = runComposeUiTest {
        val (repo, _) = paired()
        // The three callbacks are no-ops because this test only watches repository state.
        setContent { HomeScreen({}, {}, {}) }
        onNodeWithText("+ Grupo").performClick()
        onNodeWithText("Nombre del grupo").performTextInput("Equipo")
        // Tapping Bea selects her as the group's only member, so the created group has one member
        // contact.
        onNodeWithText("Bea").performClick()
        onNodeWithText("Crear").performClick()
        waitForText("# Equipo")
        assertEquals(1, repo.groupMemberContacts(repo.state.value.groups.single()).size)
    }

    @Test
    fun settingsSavesAnXmppAccount() = runComposeUiTest {
        val repo = app().apply { createProfile("Ana") }
        setContent { SettingsScreen({}, {}, {}) }
        // The XMPP section may be below the fold, so it is scrolled into view before clicking.
        onNodeWithText("XMPP 1").performScrollTo().performClick()
        onNodeWithText("JID (yo@servidor)").performTextInput("ana@example.org")
        onNodeWithText("Contraseña").performTextInput("secreta")
        // Index 1 picks the second "Guardar" on screen, the one for this account.
        onAllNodesWithText("Guardar")[1].performScrollTo().performClick()
        // Waits for the UI to settle before checking that the JID and password were stored.
        waitForIdle()
        assertEquals("ana@example.org" to "secreta", repo.state.value.xmpp.run { jid to password })
    }

    @Test
    fun securitySetsAPin() = runComposeUiTest {
        app()
        setContent { SecurityScreen {} }
        onNodeWithText("PIN nuevo (4 a 12 cifras)").performTextInput("2468")
        onNodeWithText("Repite el PIN nuevo").performTextInput("2468")
        // Both fields hold the same 4-digit PIN, which lies in the 4 to 12 digit range the label
        // states. Afterwards the lock is enabled and verifies "2468".
        onNodeWithText("Activar PIN").performClick()
        waitForText("PIN guardado")
        assertTrue(Xyz.lock.config.value.enabled)
        assertTrue(runBlocking { Xyz.lock.verify("2468") })
    }
}
