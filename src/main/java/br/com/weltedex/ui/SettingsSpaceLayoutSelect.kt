/*
 * Renders a width-capped choice between the vertical and classic mail layouts and stores the
 * chosen LayoutPref through vm.updateSettings.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.weltedex.data.LayoutPref
import br.com.weltedex.data.Settings

@Composable
internal fun ColumnScope.SettingsSpaceLayoutSelect(
    settings: Settings,
    vm: MailViewModel
) {
    // Each pair maps a LayoutPref value to the label shown for it.
    val list = listOf(
        LayoutPref.VERTICAL to "Vertical (lista ao lado da mensagem)",
        LayoutPref.CLASSIC to "Clássico (lista em cima, mensagem embaixo)"
    )
    // The lambda is keyed only on vm, so it stays stable across recompositions; it copies
    // vm.settings when invoked instead of the settings parameter, so other fields keep their
    // current values.
    val onSelect = remember(vm) {
        { it: LayoutPref -> vm.updateSettings(vm.settings.copy(layout = it)) }
    }
    Select(
        selected = settings.layout,
        options = list,
        onSelect = onSelect,
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
    )
}
