/*
 * Shows an account's email in a full-width, read-only input whose change callback does nothing, so
 * the field always displays account.email.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.weltedex.data.Account

@Composable
private fun ColumnScope.SettingsSpaceAccountEmail(account: Account) {
    // remember keeps this single no-op lambda across recompositions.
    val ignoreEdit = remember { { value: String -> Unit } }
    PomboInput(
        value = account.email,
        onValueChange = ignoreEdit,
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        containerColor = P.side
    )
}
