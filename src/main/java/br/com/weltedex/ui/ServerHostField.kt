/*
 * Binds the host text of a shared ServerForm to an input, writing every edit straight back into
 * the form.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

internal class ServerHostField(private val form: ServerForm) {
    @Composable
    fun ColumnScope.Content() {
        // The setter is remembered per form instance, so a different ServerForm gets a fresh
        // lambda; the Uri keyboard suits host names.
        PomboInput(
            form.host,
            remember(form) { { it: String -> form.host = it } },
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
    }
}
