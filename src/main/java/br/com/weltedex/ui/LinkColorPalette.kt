/*
 * Draws one 26 dp circle for each entry of LINK_COLORS inside the caller's flow row. Tapping a
 * circle writes that color's Int value into the shared state. Each circle whose value equals the
 * state gets a border.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Paleta de cores para escolher a cor de um link. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LinkColorPalette(color: MutableState<Int>) {
    LINK_COLORS.forEach { c ->
        val sel = c.toInt() == color.value
        // Selection is checked and stored through the same c.toInt(), so a tapped circle matches
        // the state it wrote.
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(Color(c))
                .then(
                    if (sel) {
                        Modifier.border(3.dp, P.text, CircleShape)
                    } else {
                        // Unselected circles get the empty Modifier, which leaves the chain
                        // unchanged.
                        Modifier
                    },
                )
                .clickable { color.value = c.toInt() },
        )
    }
}
