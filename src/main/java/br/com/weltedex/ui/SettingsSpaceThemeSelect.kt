/*
 * Renders a width-capped picker for the system, light or dark theme and stores the chosen
 * ThemePref through vm.updateSettings.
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
import br.com.weltedex.data.ThemePref

@Composable
internal fun ColumnScope.SettingsSpaceThemeSelect(
    settings: Settings,
    vm: MailViewModel
) {
    // Each pair maps a ThemePref value to the label shown for it.
    val list = listOf(
        ThemePref.SYSTEM to "Do sistema",
        ThemePref.LIGHT to "Claro",
        ThemePref.DARK to "Escuro"
    )
    // Keyed only on vm, so the lambda survives recompositions; it copies vm.settings when called,
    // not the settings parameter, so other settings fields keep their latest values.
    val onSelect = remember(vm) {
        { it: ThemePref -> vm.updateSettings(vm.settings.copy(theme = it)) }
    }
    Select(
        selected = settings.theme,
        options = list,
        onSelect = onSelect,
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
    )
}
