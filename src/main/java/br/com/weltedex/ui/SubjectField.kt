/*
 * Renders the subject line of a shared mail draft as one full-width input that capitalizes
 * sentences.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization

internal class SubjectField(
    private val state: MutableState<Draft>
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
            val draft = state.value
            // The callback rereads state.value instead of the captured draft, so edits made to
            // other fields since this composition are not overwritten.
            PomboInput(value = draft.subject, onValueChange = { state.value = state.value.copy(subject = it) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
    }
}
