/*
 * Renders the BCC line of a shared mail draft: a full-width text input followed by address
 * suggestions, both editing the same bcc string.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Implements a composable function type, so an instance can be invoked wherever a composable
 * lambda is expected.
 */
internal class BccField(
    private val state: MutableState<Draft>,
    private val options: KeyboardOptions,
    private val model: MailViewModel
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        Column {
            PomboInput(
                value = state.value.bcc,
                onValueChange = { state.value = state.value.copy(bcc = it) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = options
            )
            // Suggestions receive the current bcc text, and a picked value replaces bcc through
            // copy, leaving other draft fields intact.
            AddressSuggestions(model, state.value.bcc) { state.value = state.value.copy(bcc = it) }
        }
    }
}
