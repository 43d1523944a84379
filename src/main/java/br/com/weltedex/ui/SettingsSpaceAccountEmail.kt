package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.weltedex.data.Account

@Composable
private fun ColumnScope.SettingsSpaceAccountEmail(account: Account) {
    val email = account.email
    // No-op because the field is read-only; remembered so recomposition reuses one lambda.
    val function = remember { { value: String -> Unit } }
    PomboInput(
        value = email,
        onValueChange = function,
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        containerColor = P.side
    )
}
