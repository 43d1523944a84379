/*
 * Edits the account name in a word-capitalized input, keeping the raw text in the caller's state
 * and sending a trimmed copy to the view model on every change.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization

@Composable
internal fun ColumnScope.SettingsSpaceNameInput(name: MutableState<String>, vm: MailViewModel) {
    val onNameChange = remember(name, vm) {
        { value: String ->
            name.value = value
            // Only the view model gets the trimmed text: typing "Work " leaves the field showing
            // "Work " but calls rename("Work").
            vm.rename(value.trim())
            // Makes the lambda return Unit whatever rename returns.
            Unit
        }
    }
    PomboInput(
        value = name.value,
        onValueChange = onNameChange,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
    )
}
