/*
 * Renders a small tappable label that inverts a caller-owned boolean, so anything reading the same
 * MutableState recomposes on each tap.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PasswordToggle(private val showPass: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The label names what a tap will do: true shows "Ocultar", false shows "Mostrar".
        val label = if (showPass.value) "Ocultar" else "Mostrar"
        // Clipping before clickable keeps the press feedback inside the clipped shape.
        Text(
            label,
            Modifier
                .clip(Radius)
                .clickable(onClick = remember { { showPass.value = !showPass.value } })
                .padding(horizontal = 4.dp),
            color = P.accent,
            fontSize = 12.5.sp,
        )
    }
}
