/*
 * Checks the SMTP login by connecting with the configured host, port, user and password and then
 * closing, without sending mail; any failure becomes a MailException.
 */
package br.com.weltedex.mail

import jakarta.mail.Session

/** Verifica o SMTP abrindo e autenticando — sem enviar nenhum e-mail. */
private fun MailClient.verifySmtp() {
    val session = Session.getInstance(props("smtp", config.smtp))
    val transport = session.getTransport("smtp")
    try {
        transport.connect(config.smtp.host, config.smtp.port, config.smtp.user, password)
    } catch (e: Exception) {
        throw MailException("Não foi possível entrar no SMTP: ${e.message ?: e.javaClass.simpleName}", e)
    } finally {
        runCatching { transport.close() }
    }
}
