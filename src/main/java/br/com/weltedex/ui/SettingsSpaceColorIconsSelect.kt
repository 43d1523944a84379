/*
 * Renders a width-capped choice between colored and single-color folder icons and writes the
 * choice back as a copied Settings through the view model.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.weltedex.data.Settings

@Composable
internal fun ColumnScope.SettingsSpaceColorIconsSelect(
    settings: Settings,
    vm: MailViewModel
) {
    val list = listOf(
        true to "Coloridos (cada tipo de pasta com sua cor)",
        false to "Simples (uma cor só)"
    )
    // The lambda is keyed only on vm, so it survives recompositions; it copies vm.settings when
    // invoked rather than the settings parameter, so it never reuses a parameter from an older
    // composition.
    val onSelect = remember(vm) {
        { it: Boolean -> vm.updateSettings(vm.settings.copy(colorIcons = it)) }
    }
    Select(
        selected = settings.colorIcons,
        options = list,
        onSelect = onSelect,
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
    )
}
