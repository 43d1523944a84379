/*
 * Binds the login name of a shared ServerForm to a text input.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ServerUserField(private val form: ServerForm) {
    @Composable
    fun ColumnScope.Content() {
        // The placeholder only shows while the field is empty; this code stores the typed text as
        // is, empty included.
        PomboInput(
            form.user,
            remember(form) { { it: String -> form.user = it } },
            Modifier.fillMaxWidth(),
            placeholder = "(o próprio e-mail)",
        )
    }
}
