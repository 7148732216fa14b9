/*
 * Chooses the top-level screen from repository state behind a biometric gate: username setup,
 * onboarding, or the main navigation. Inside the main area, one saved route string picks the
 * screen. A pending chat request switches the route to that chat and is acknowledged once. A
 * modifier that runs a callback on a right-click press is also defined here.
 */
package com.xyz.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

import com.xyz.app.platform.Xyz

@Composable
fun App(pendingChat: String?, onPendingConsumed: () -> Unit) {
    val repo = Xyz.repo
    val lock = Xyz.lock
    HackerTheme {
        CyberBackground {
            BiometricGate(lock) {
                repo.state.collectAsState().value   // recompone al crear el perfil o acabar la intro
                // Profile is checked before onboarding, so a user without a profile never sees the
                // intro.
                if (!repo.hasProfile()) {
                    SetUsernameScreen(repo)
                } else if (repo.getOnboarded()) {
                    XyzNav(pendingChat, onPendingConsumed)
                } else {
                    OnboardingScreen { repo.setOnboarded() }
                }
            }
        }
    }
}

@Composable
fun XyzNav(pendingChat: String? = null, onPendingConsumed: () -> Unit = {}) {
    // A plain string route survives recreation through rememberSaveable; chats carry the peer in
    // it, e.g. "chat:abc" opens peer "abc".
    var route by rememberSaveable { mutableStateOf("home") }
    // Keyed on pendingChat, so the effect runs again only when that value changes; calling back
    // lets the caller clear it.
    LaunchedEffect(pendingChat) {
        if (pendingChat != null) {
            route = "chat:$pendingChat"
            onPendingConsumed()
        }
    }
    // Back is handled only away from home; security and intro step back to settings, and every
    // other screen returns home.
    PlatformBackHandler(route != "home") {
        route = if (route == "security" || route == "intro") "settings" else "home"
    }
    when {
        route == "settings" -> SettingsScreen(
            onBack = { route = "home" },
            onSecurity = { route = "security" },
            onIntro = { route = "intro" },
        )
        route == "security" -> SecurityScreen(
            onBack = { route = "settings" },
        )
        route == "intro" -> OnboardingScreen(
            onDone = { route = "settings" },
        )
        route == "pairing" -> PairingScreen(
            onBack = { route = "home" },
        )
        // Keying on the full route gives each peer its own ChatScreen state when one chat replaces
        // another.
        route.startsWith("chat:") -> key(route) {
            ChatScreen(
                peerKey = route.removePrefix("chat:"),
                onBack = { route = "home" },
            )
        }
        else -> HomeScreen(
            onOpenSettings = { route = "settings" },
            onOpenPairing = { route = "pairing" },
            onOpenChat = { route = "chat:$it" },
        )
    }
}

/**
 * Respond to a secondary (right) click.
 */
fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier = composed {
    // Always invoke the latest callback without restarting the pointer input.
    val current by rememberUpdatedState(onClick)
    // Keyed on Unit, so the loop starts once and keeps running when the callback changes; events
    // are never consumed, so other handlers still receive them.
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only press events count, so holding the button fires once, and primary clicks
                // are ignored.
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    current()
                }
            }
        }
    }
}
