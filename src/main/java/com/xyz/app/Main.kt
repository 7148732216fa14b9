/*
 * Starts the desktop app by making sure only one copy runs: a second launch asks the first to show
 * its window and then exits. It then assigns the shared platform, lock and repository on Xyz and
 * runs a Compose application with a tray icon and one window. Window visibility and a pending chat
 * id are Compose state inside the application block. Notification callbacks, the tray menu and
 * second-instance requests all go through show(), which sets that state and raises the AWT window.
 * Closing the window only hides it, and quit() is the only path that ends the process.
 */
package com.xyz.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.xyz.app.data.Repository
import com.xyz.app.platform.CrashGuard
import com.xyz.app.platform.DesktopPlatform
import com.xyz.app.platform.SingleInstance
import com.xyz.app.platform.Xyz
import com.xyz.app.security.AppLock
import com.xyz.app.ui.DesktopBack
import com.xyz.app.ui.DesktopWindow
import com.xyz.app.ui.App
import java.awt.Frame
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.flow.collectLatest
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val dataDir = DesktopPlatform.dataDir()

    // instância única: se já existe, apenas pede para mostrar a janela e sai
    val instance = SingleInstance(dataDir)
    // When acquire fails another process holds the instance, so this one only sends the show
    // request and returns before any UI or repository is created.
    if (!instance.acquire()) {
        instance.requestShow()
        return
    }

    // aponta o JNA para o diretório de recursos do aplicativo empacotado
    System.getProperty("compose.application.resources.dir")?.let {
        // Only set when the packaged-app resources property exists; otherwise the JNA search path
        // is left as it is.
        System.setProperty("jna.library.path", it)
    }

    val platform = DesktopPlatform(dataDir)
    Xyz.platform = platform
    // The lambda picks threads by name, matching only those whose name starts with AWT-EventQueue.
    CrashGuard.install { it.name.startsWith("AWT-EventQueue") }

    Xyz.lock = AppLock()
    Xyz.repo = Repository().also { it.init() }
    Xyz.lock.checkInactivity()
    Xyz.repo.startBackground()

    // A launch with --bandeja starts with the window hidden, so only the tray icon appears.
    val autostartLaunch = args.any { it == "--bandeja" }

    application {
        var visible by remember { mutableStateOf(!autostartLaunch) }
        var pendingChat by remember { mutableStateOf<String?>(null) }
        val trayState = rememberTrayState()
        // Runs on every recomposition of the application block, but always hands over the same
        // remembered tray state.
        platform.tray = trayState
        val icon = painterResource("xyz.png")

        // liga os callbacks de notificação (estado vive aqui dentro)
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once, and the callbacks capture the state setters declared
            // above.
            DesktopNotifications.onOpenChat = { chatId ->
                pendingChat = chatId
                show({ visible = it })
            }
            DesktopNotifications.onReadChat = { chatId -> Xyz.repo.syncChatRead(chatId) }
            DesktopNotifications.onShow = { show({ visible = it }) }
            // collectLatest does not return while the effect is active, so the callback
            // assignments must come before it.
            instance.showRequested.collectLatest { show({ visible = it }) }   // 2.ª instância pediu show
        }

        // ícone na bandeja do sistema
        Tray(
            icon = icon,
            state = trayState,
            tooltip = "XYZ",
            onAction = {
                DesktopNotifications.clicked(platform.lastNotifiedChat)
            },
            menu = {
                Item("Abrir XYZ") { show({ visible = it }) }
                Separator()
                Item("Sair") { quit(this@application, instance) }
            }
        )

        // tamanho inicial limitado à área útil da tela, com margem
        val initialSize = remember {
            val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            // Screen bounds are in pixels but are used as dp here, with 40 subtracted as a margin;
            // for example, a 1366×728 work area gives min(480, 1326)=480 by min(900, 688)=688.
            DpSize(minOf(480, screen.width - 40).dp,
                minOf(900, screen.height - 40).dp)
        }
        val windowState = rememberWindowState(size = initialSize, position = WindowPosition(Alignment.Center))

        Window(
            onCloseRequest = { visible = false },   // fechar esconde na bandeja
            state = windowState,
            visible = visible,
            title = "XYZ",
            icon = icon,
            onKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // The Boolean from dispatch is returned as the key-event result; every other
                    // key returns false.
                    DesktopBack.dispatch()  // consumido se algum painel aberto; senão deixa propagar
                } else false
            }
        ) {
            window.iconImage = AppIcon.image()
            // informa a plataforma a cada mudança de estado da janela
            DisposableEffect(window) {
                // Each listener event reassigns the same window reference, so the platform sees
                // the window whenever its state changes.
                fun update() { platform.window = window }
                val wl = object : java.awt.event.WindowAdapter() {
                    override fun windowIconified(e: java.awt.event.WindowEvent) = update()
                    override fun windowDeiconified(e: java.awt.event.WindowEvent) = update()
                    override fun windowActivated(e: java.awt.event.WindowEvent) = update()
                    override fun windowDeactivated(e: java.awt.event.WindowEvent) = update()
                    override fun windowGainedFocus(e: java.awt.event.WindowEvent) = update()
                    override fun windowLostFocus(e: java.awt.event.WindowEvent) = update()
                    override fun windowStateChanged(e: java.awt.event.WindowEvent) = update()
                }
                val cl = object : java.awt.event.ComponentAdapter() {
                    override fun componentShown(e: java.awt.event.ComponentEvent) = update()
                    override fun componentHidden(e: java.awt.event.ComponentEvent) = update()
                }
                // WindowAdapter implements the window, state and focus listener interfaces, so one
                // object is registered three times and must be removed three times in onDispose.
                window.addWindowListener(wl)
                window.addWindowStateListener(wl)
                window.addWindowFocusListener(wl)
                window.addComponentListener(cl)
                // Initial call so the platform has the window before any event fires.
                update()
                onDispose {
                    window.removeWindowListener(wl)
                    window.removeWindowStateListener(wl)
                    window.removeWindowFocusListener(wl)
                    window.removeComponentListener(cl)
                }
            }
            CompositionLocalProvider(LocalIsDesktop provides true) {
                // onPendingConsumed clears pendingChat so the same chat id is not passed to App
                // again.
                App(pendingChat, onPendingConsumed = { pendingChat = null })
            }
        }
    }
}

/**
 * Sets visibility first, then un-minimizes the window by clearing only the ICONIFIED bit;
 * ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH. When DesktopWindow.current is null, only the
 * visibility changes.
 */
private fun show(setVisible: (Boolean) -> Unit) {
    setVisible(true)
    DesktopWindow.current?.let { w ->
        if ((w.extendedState and Frame.ICONIFIED) != 0) {
            w.extendedState = w.extendedState and Frame.ICONIFIED.inv()
        }
        w.toFront()
        w.requestFocus()
    }
}

private fun quit(scope: ApplicationScope, instance: SingleInstance) {
    // runCatching keeps a failure while stopping background work from skipping the release and
    // exit steps.
    runCatching { Xyz.repo.stopBackground() }
    instance.release()
    scope.exitApplication()
    // exitProcess(0) ends the JVM even if other threads are still running after the Compose
    // application exits.
    exitProcess(0)
}
