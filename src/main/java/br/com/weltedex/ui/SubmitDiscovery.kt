package br.com.weltedex.ui

import br.com.weltedex.mail.AutoConfig
import br.com.weltedex.mail.MailConfig

/**
 * Descobre automaticamente a configuração de servidor para o e-mail [email].
 */
internal class SubmitDiscovery(private val email: String) {
    /**
     * Suspends until discovery ends, and errors from discover reach the caller.
     */
    suspend operator fun invoke(): MailConfig = AutoConfig.discover(email)
}
