package br.com.weltedex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig

/**
 * Formulário `host · port · io/ac · login` de um lado (IMAP ou SMTP). Estado frouxo
 * (a porta é texto enquanto o usuário digita).
 */
class ServerForm(host: String = "", port: Int, security: Security, user: String = "") {
    var host by mutableStateOf(host)
    /**
     * Kept as text so empty or partial input survives editing.
     */
    var port by mutableStateOf(port.toString())
    var security by mutableStateOf(security)

    /** Login do servidor; em branco = usa o `fallbackUser` de [toConfig]. */
    var user by mutableStateOf(user)

    fun set(s: ServerConfig) {
        host = s.host; port = s.port.toString(); security = s.security; user = s.user
    }

    fun toConfig(fallbackUser: String): ServerConfig {
        val h = host.trim()
        // Empty or non-numeric text becomes 0, e.g. "99a" → 0; the range is not checked.
        val p = port.trim().toIntOrNull() ?: 0
        // A blank login falls back, e.g. "  " → fallbackUser.
        return ServerConfig(h, p, security, user.trim().ifBlank { fallbackUser })
    }
}
