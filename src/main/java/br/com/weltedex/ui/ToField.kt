/*
 * Renders the recipient row: an input bound to the draft's to field, Cc and Cco links shown only
 * while their flags are false, and suggestions beneath. Each edit replaces the whole Draft via
 * copy, leaving other fields untouched. Clicking a link sets its shared flag true, and nothing
 * here resets it, so the link stays hidden afterwards.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Recipient field with Cc/Cco toggles and address suggestions below it.
class ToField(
    private val vm: MailViewModel,
    private val draftState: MutableState<Draft>,
    private val keyboardOptions: KeyboardOptions,
    private val showCcState: MutableState<Boolean>,
    private val showBccState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the input whatever row width the visible links leave over.
                PomboInput(draftState.value.to, { v -> draftState.value = draftState.value.copy(to = v) },
                    Modifier.weight(1f), keyboardOptions = keyboardOptions)
                if (!showCcState.value)
                    Text("Cc", color = P.accent, fontSize = 12.5.sp,
                        modifier = Modifier.clip(Radius)
                            .clickable { showCcState.value = true }.padding(8.dp))
                if (!showBccState.value)
                    Text("Cco", color = P.accent, fontSize = 12.5.sp,
                        modifier = Modifier.clip(Radius)
                            .clickable { showBccState.value = true }.padding(8.dp))
            }
            // A chosen suggestion overwrites the entire to text instead of appending to it.
            AddressSuggestions(vm, draftState.value.to) { chosen -> draftState.value = draftState.value.copy(to = chosen) }
        }
    }
}
