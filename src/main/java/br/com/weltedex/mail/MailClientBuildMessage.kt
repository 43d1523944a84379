/*
 * Builds a MIME message from an Outgoing and sends it over SMTP with the configured account,
 * returning it. Recipients, subject and threading headers are set first, then buildBody supplies
 * the content, and saveChanges runs before the transport opens.
 */
package br.com.weltedex.mail

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date

internal fun MailClient.buildMessage(o: Outgoing): MimeMessage {
    val session = Session.getInstance(props("smtp", config.smtp))
    val msg = MimeMessage(session)
    msg.setFrom(InternetAddress(email, name.ifBlank { null }, "UTF-8"))
    if (o.to.isNotBlank()) msg.setRecipients(Message.RecipientType.TO, parseAddresses(o.to))
    if (o.cc.isNotBlank()) msg.setRecipients(Message.RecipientType.CC, parseAddresses(o.cc))
    if (o.bcc.isNotBlank()) msg.setRecipients(Message.RecipientType.BCC, parseAddresses(o.bcc))
    // allRecipients is null when no recipient header was set, so blank to, cc and bcc fail here
    // before any connection is made.
    if (msg.allRecipients.isNullOrEmpty()) throw MailException("Informe pelo menos um destinatário")

    msg.setSubject(o.subject, "UTF-8")
    msg.sentDate = Date()
    o.inReplyTo?.let { msg.setHeader("In-Reply-To", it) }
    // Ids from references come before the inReplyTo id, and case-insensitive duplicates keep only
    // their first spelling.
    val refs = (MSG_ID.findAll(o.references ?: "").map { it.value } +
        MSG_ID.findAll(o.inReplyTo ?: "").map { it.value })
        .distinctBy { it.lowercase() }.toList()
    if (refs.isNotEmpty()) msg.setHeader("References", refs.joinToString(" "))

    msg.setContent(buildBody(o))
    msg.saveChanges()

    val transport = session.getTransport("smtp")
    try {
        transport.connect(config.smtp.host, config.smtp.port, config.smtp.user, password)
        transport.sendMessage(msg, msg.allRecipients)
    } catch (e: Exception) {
        // A failure to connect or send is rethrown with the cause kept, using the exception's
        // class name when it has no message.
        throw MailException("Falha ao enviar: ${e.message ?: e.javaClass.simpleName}", e)
    } finally {
        runCatching { transport.close() }
    }
    return msg
}

/** Aceita ';' ou ',' como separador de endereços. */
private fun parseAddresses(s: String): Array<InternetAddress> =
    InternetAddress.parse(s.replace(';', ','), false)
