/*
 * Arranges the app shell by screen width: wide layouts put a vertical spaces bar beside a column
 * of toolbar and space content, while narrow layouts stack toolbar, content and a horizontal
 * spaces bar, sharing the folder panel's open state through showFolders.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import br.com.weltedex.calendar.CalendarModel

@Composable
internal fun ShellContent(
    wide: Boolean,
    vm: MailViewModel,
    cal: CalendarModel,
    showFolders: MutableState<Boolean>,
) {
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            SpacesBar(vm, vertical = true)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Toolbar(vm, wide = true, onToggleFolders = {})
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Wide mode passes folders as hidden and no-op toggles, so showFolders is
                    // never read or changed in this branch.
                    SpaceContent(vm, cal, showFolders = false, onToggleFolders = {})
                }
            }
        }
    } else {
        // No celular, o modo de leitura do e-mail em tela cheia esconde a barra de abas
        // e a barra superior de ações.
        val readingFullscreen = vm.space == Space.MAIL && vm.selected != null
        Column(Modifier.fillMaxSize()) {
            // The toolbar flips showFolders, whereas SpaceContent below sets it to whatever value
            // it passes.
            if (!readingFullscreen) Toolbar(vm, wide = false, onToggleFolders = { showFolders.value = !showFolders.value })
            // Weight 1 gives the content all the height the bars leave.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                SpaceContent(vm, cal, showFolders.value, onToggleFolders = { showFolders.value = it })
            }
            if (!readingFullscreen) SpacesBar(vm, vertical = false)
        }
    }
}
