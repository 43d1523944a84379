package br.com.weltedex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Shows the sending account as "Name <email>", or just the email when no name is set.
class AccountLabel(
    private val vm: MailViewModel,
) {
    @Composable
    operator fun invoke() {
        // A name that is empty or whitespace only falls back to the bare email.
        val label: String? = vm.account?.let { a ->
                    if (a.name.isBlank()) a.email else "${a.name} <${a.email}>"
                }
        // With no account the label is empty; long labels stay on one ellipsized line.
        Text(label ?: "", color = P.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
