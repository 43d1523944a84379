/*
 * Lets the user pick the transport security of a shared ServerForm from a fixed list.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.weltedex.mail.Security

internal class ServerSecurityField(private val form: ServerForm) {
    @Composable
    fun ColumnScope.Content() {
        // Each pair maps a Security value to its label; only SSL and STARTTLS are offered, and the
        // choice goes straight into the form.
        Select(
            form.security,
            listOf(Security.SSL to "SSL/TLS", Security.STARTTLS to "STARTTLS"),
            remember(form) { { it: Security -> form.security = it } },
            Modifier.fillMaxWidth(),
        )
    }
}
