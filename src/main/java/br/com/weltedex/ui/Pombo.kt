package br.com.weltedex.ui

import androidx.compose.ui.graphics.Color

/** Paleta do POMBO. */
data class Pombo(
    val bg: Color,
    val pane: Color,
    val side: Color,
    val spaces: Color,
    val text: Color,
    val muted: Color,
    val border: Color,
    val hover: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val danger: Color,
    val remoteBar: Color, // barra "conteúdo remoto bloqueado"
    val dark: Boolean,
)
