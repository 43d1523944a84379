/*
 * Builds the app theme from a ThemePref by choosing one of two fixed palettes, copying its colours
 * onto a Material3 colour scheme and setting a compact typography. The chosen palette is published
 * through a composition local, so screens can read it through P alongside MaterialTheme's own
 * colours. Screens must sit inside PomboTheme, because outside it P falls back to the light
 * palette.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import br.com.weltedex.data.ThemePref

// Azul principal (mesmo accent do tema claro).
val PomboBlue = Color(0xFF0061E0)

// Paletas clara e escura.
val LightPombo = Pombo(
    bg = Color(0xFFF9F9FB), pane = Color(0xFFFFFFFF), side = Color(0xFFF0F0F4),
    hover = Color(0xFFE0E0E6), text = Color(0xFF15141A), muted = Color(0xFF5B5B66),
    border = Color(0xFFD7D7DB), spaces = Color(0xFFE0E0E6), accent = Color(0xFF0061E0),
    accentSoft = Color(0xFFDEEAFC), danger = Color(0xFFC50042),
    onAccent = Color.White, remoteBar = Color(0xFFFFF4DE),
    dark = false,
)
/**
 * The dark palette uses the same spaces colour as border.
 */
val DarkPombo = Pombo(
    bg = Color(0xFF1C1B22), pane = Color(0xFF2B2A33), side = Color(0xFF232229),
    hover = Color(0xFF18171E), text = Color(0xFFFBFBFE), muted = Color(0xFFBFBFC9),
    border = Color(0xFF3A3944), spaces = Color(0xFF3A3944), accent = Color(0xFF2E8BFF),
    accentSoft = Color(0xFF1F3A63), danger = Color(0xFFFF6A8E),
    onAccent = Color.White, remoteBar = Color(0xFF4A3B12),
    dark = true,
)

/**
 * A static local does not track individual readers, so providing a different palette recomposes
 * everything under the provider. LightPombo is the default when no provider is present.
 */
val LocalPombo = staticCompositionLocalOf { LightPombo }

// Acesso curto nas telas: P.accent, P.pane, …
val P: Pombo @Composable get() = LocalPombo.current

/**
 * Tema Material3 com as cores derivadas do [Pombo].
 * SYSTEM = segue o sistema (padrão).
 */
@Composable
fun PomboTheme(theme: ThemePref = ThemePref.SYSTEM, content: @Composable () -> Unit) {
    // SYSTEM reads the device dark-mode setting during composition, while LIGHT and DARK ignore
    // it.
    val dark = when (theme) {
        ThemePref.SYSTEM -> isSystemInDarkTheme()
        ThemePref.LIGHT -> false
        ThemePref.DARK -> true
    }
    // The same flag also picks the Material3 base scheme below, so the palette and the base scheme
    // never mix light and dark.
    val pombo = if (dark) DarkPombo else LightPombo
    // Parte do esquema padrão do Material3 e sobrescreve só as nossas cores.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = pombo.accent,
        onPrimary = pombo.onAccent,
        primaryContainer = pombo.accentSoft,
        onPrimaryContainer = pombo.text,
        secondaryContainer = pombo.accentSoft,
        onSecondaryContainer = pombo.accent,
        background = pombo.bg,
        onBackground = pombo.text,
        surface = pombo.pane,
        onSurface = pombo.text,
        surfaceVariant = pombo.side,
        onSurfaceVariant = pombo.muted,
        error = pombo.danger,
        outline = pombo.border,
        outlineVariant = pombo.border,
        surfaceContainer = pombo.pane,
        surfaceContainerHigh = pombo.pane,
        surfaceContainerHighest = pombo.pane,
        surfaceContainerLow = pombo.side,
    )
    // Tipografia: corpo em 14sp, variantes de 12 a 15sp.
    val base = TextStyle(color = pombo.text, fontSize = 14.sp, lineHeight = 19.6.sp)
    // Only the body and label styles are replaced. Title, headline and display keep the Material3
    // defaults and do not take pombo.text. Labels inherit the base 19.6sp line height, so
    // labelSmall is 12sp text on a 19.6sp line.
    val type = Typography().copy(
        bodyLarge = base.copy(fontSize = 15.sp, lineHeight = 21.sp),
        bodyMedium = base,
        bodySmall = base.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
        labelLarge = base.copy(fontSize = 14.sp),
        labelMedium = base.copy(fontSize = 12.5.sp),
        labelSmall = base.copy(fontSize = 12.sp),
    )
    // The palette is provided outside MaterialTheme, so content reads P and
    // MaterialTheme.colorScheme derived from the same palette.
    CompositionLocalProvider(LocalPombo provides pombo) {
        MaterialTheme(colorScheme = scheme, typography = type, content = content)
    }
}
