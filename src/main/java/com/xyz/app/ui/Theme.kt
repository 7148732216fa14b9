package com.xyz.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/** Colores de la app: verde neón sobre casi negro. */
object Neon {
    val green = Color(0xFF39FF14)
    val greenDim = Color(0xFF1E7A12)
    val muted = Color(0xFF7FA87A)
    val text = Color(0xFFD8FFD0)
    val bg = Color(0xFF050805)
    val surface = Color(0xFF0C140C)
    val red = Color(0xFFFF4D4D)
    val amber = Color(0xFFFFC23D)
}

/** Esquinas cortadas, el corte de la estética "terminal". */
fun cut(size: Dp) = CutCornerShape(size)

private fun TextStyle.mono() = copy(fontFamily = Mono)

@Composable
fun HackerTheme(content: @Composable () -> Unit) {
    val colors = darkColorScheme(
        primary = Neon.green,
        onPrimary = Neon.bg,
        secondary = Neon.greenDim,
        onSecondary = Neon.text,
        background = Neon.bg,
        onBackground = Neon.text,
        surface = Neon.surface,
        onSurface = Neon.text,
        surfaceVariant = Neon.surface,
        onSurfaceVariant = Neon.muted,
        surfaceContainer = Neon.surface,
        surfaceContainerHigh = Neon.surface,
        surfaceContainerHighest = Neon.surface,
        outline = Neon.greenDim,
        error = Neon.red,
    )
    val t = Typography()
    // Toda la tipografía en Mono.
    val type = Typography(
        displayLarge = t.displayLarge.mono(), displayMedium = t.displayMedium.mono(), displaySmall = t.displaySmall.mono(),
        headlineLarge = t.headlineLarge.mono(), headlineMedium = t.headlineMedium.mono(), headlineSmall = t.headlineSmall.mono(),
        titleLarge = t.titleLarge.mono(), titleMedium = t.titleMedium.mono(), titleSmall = t.titleSmall.mono(),
        bodyLarge = t.bodyLarge.mono(), bodyMedium = t.bodyMedium.mono(), bodySmall = t.bodySmall.mono(),
        labelLarge = t.labelLarge.mono(), labelMedium = t.labelMedium.mono(), labelSmall = t.labelSmall.mono(),
    )
    MaterialTheme(colorScheme = colors, typography = type, content = content)
}

/** Fondo oscuro con un leve degradado verde. */
@Composable
fun CyberBackground(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Neon.bg, Color(0xFF071407), Neon.bg))
        )
    ) {
        // Sin Surface encima, el texto toma este color.
        CompositionLocalProvider(LocalContentColor provides Neon.text) { content() }
    }
}
