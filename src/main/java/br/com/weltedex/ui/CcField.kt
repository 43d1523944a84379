/*
 * Renders the CC line of a shared mail draft: a full-width text input followed by address
 * suggestions, both editing the same cc string.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Implements a composable function type, so an instance is invoked like any composable lambda.
 */
internal class CcField(
    private val state: MutableState<Draft>,
    private val options: KeyboardOptions,
    private val model: MailViewModel
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        Column {
            PomboInput(
                value = state.value.cc,
                onValueChange = { state.value = state.value.copy(cc = it) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = options
            )
            // Suggestions receive the current cc text, and a picked value replaces cc through
            // copy, keeping the rest of the draft.
            AddressSuggestions(model, state.value.cc) { state.value = state.value.copy(cc = it) }
        }
    }
}
