package br.com.weltedex

import br.com.weltedex.data.Account
import br.com.weltedex.mail.MailConfig
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date
import org.junit.rules.ExternalResource

/**
 * A GreenMail server (IMAPS + SMTPS on 127.0.0.1, reached as "localhost" with the build's certificate)
 * holding one user. Tests that use it run with @ConscryptMode(OFF): GreenMail's TLS server dies under Conscrypt.
 */
class TestMail(val email: String = "ana@localhost", val password: String = "segredo") : ExternalResource() {
    lateinit var gm: GreenMail
    lateinit var user: GreenMailUser

    public override fun before() {
        gm = GreenMail(arrayOf(
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort(),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort(),
        ))
        gm.start()
        user = gm.setUser(email, email, password)
    }

    public override fun after() = gm.stop()

    fun account(name: String = "Ana", password: String = this.password) = Account(email, name, MailConfig(
        ServerConfig("localhost", gm.imaps.port, Security.SSL, email),
        ServerConfig("localhost", gm.smtps.port, Security.SSL, email)), password)

    /** Creates the folders the app finds by name (Sent, Trash, Archive, Junk …). */
    fun folders(vararg names: String) = names.forEach { gm.managers.imapHostManager.createMailbox(user, it) }

    fun message(subject: String, body: String = "Olá", from: String = "Bia Souza <bia@localhost>",
                html: Boolean = false, date: Date = Date(), inReplyTo: String? = null): MimeMessage =
        MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress(from))
            setRecipients(Message.RecipientType.TO, email)
            setSubject(subject, "UTF-8")
            if (html) setContent(body, "text/html; charset=UTF-8") else setText(body, "UTF-8")
            sentDate = date
            inReplyTo?.let { setHeader("In-Reply-To", it) }
            saveChanges()
        }

    /** Puts a message straight into a folder (INBOX by default); returns its uid. */
    fun put(m: MimeMessage, folder: String = "INBOX", seen: Boolean = false): Long =
        gm.managers.imapHostManager.getFolder(user, folder)
            .appendMessage(m, if (seen) Flags(Flags.Flag.SEEN) else Flags(), m.sentDate)

    fun count(folder: String) = gm.managers.imapHostManager.getFolder(user, folder).messageCount

    fun flags(folder: String, uid: Long): Flags = gm.managers.imapHostManager.getFolder(user, folder).getMessage(uid).flags
}
