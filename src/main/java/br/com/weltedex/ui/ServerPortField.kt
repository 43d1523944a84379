/*
 * Binds the port text of a shared ServerForm to a numeric input, cleaning each edit before storing
 * it.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

internal class ServerPortField(private val form: ServerForm) {
    @Composable
    fun ColumnScope.Content() {
        // Edits keep only digits, at most five, so pasting "99a123456" stores "99123"; the port
        // stays a String and may be empty.
        PomboInput(
            form.port,
            remember(form) { { it: String -> form.port = it.filter(Char::isDigit).take(5) } },
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}
