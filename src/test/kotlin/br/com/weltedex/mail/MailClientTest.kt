/*
 * Exercises MailClient against the mail server that the TestMail rule runs. The tests cover
 * listing folders, paging and searching, opening a nested multipart message, flag and move
 * actions, sending, and detecting new mail. Each test first seeds the server through the rule with
 * folders, put, flags and count. It then calls the client and checks both the returned values and
 * the state left on the server. The suspend calls are driven with runBlocking, and the client is
 * closed after every test.
 */
package br.com.weltedex.mail

import br.com.weltedex.TestMail
import jakarta.activation.DataHandler
import jakarta.mail.Flags
import jakarta.mail.Part
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailClientTest {
    @get:Rule val t = TestMail()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, because field initializers run before the rules apply; reading account() here at
     * construction would come before the server is set up.
     */
    private val c by lazy { t.account().let { MailClient(it.email, it.name, it.config, it.password) } }

    /**
     * Touching the lazy client here also creates one if a test never used it.
     */
    @After fun close() = c.close()

    /**
     * Builds a body part whose content is the raw bytes under the given MIME type, then runs build
     * to set headers such as file name, Content-ID or disposition.
     */
    private fun part(bytes: ByteArray, mime: String, build: MimeBodyPart.() -> Unit) =
        MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(bytes, mime)); build() }

    /**
     * Wraps the parts, in order, in a multipart of the given subtype, for example "mixed",
     * "related" or "alternative".
     */
    private fun multi(sub: String, vararg p: MimeBodyPart) = MimeMultipart(sub).apply { p.forEach(::addBodyPart) }

    /** Jobs 5 and 6: folder tree with roles and unread counts, paging, search and filters. */
    @Test fun foldersPagesSearchAndFilters() = runBlocking {
        // "Work.Sub" nests under "Work" through the dot separator, as the parent and depth check
        // below shows.
        t.folders("Work", "Work.Sub", "Trash", "Junk", "Archives", "Sent")
        // Stored as seen, so INBOX has 2 unread (b and g) and the UNSEEN filter leaves it out.
        val a = t.put(t.message("Alfa"), seen = true)
        val b = t.put(t.message("Beta", from = "Caio <caio@localhost>"))
        val g = t.put(t.message("Gama"))
        val fs = c.folders()
        // The role folders come right after INBOX in the order Sent, Archive, Junk, Trash, not in
        // the order they were created; folders without a role follow.
        assertEquals(listOf("INBOX" to Role.INBOX, "Sent" to Role.SENT, "Archives" to Role.ARCHIVE,
            "Junk" to Role.JUNK, "Trash" to Role.TRASH, "Work" to null, "Work.Sub" to null),
            fs.map { it.fullName to it.role })
        assertEquals(listOf(2, 0), fs.take(2).map { it.unread })
        // Work.Sub has parent Work at depth 1, and Work (index 5) reports that it has children.
        assertEquals(Triple("Work", 1, true), fs.last().let { Triple(it.parent, it.depth, fs[5].hasChildren) })

        // Pages run newest UID first: a page of 2 holds g then b, while total still counts all 3.
        val p1 = c.messages("INBOX", pageSize = 2)
        assertEquals(listOf(g, b), p1.messages.map { it.uid })
        assertEquals(3, p1.total)
        // nextBefore from page 1 continues below b, leaving only a; a null nextBefore marks the
        // last page.
        val p2 = c.messages("INBOX", before = p1.nextBefore, pageSize = 2)
        assertEquals(listOf(a), p2.messages.map { it.uid })
        assertNull(p2.nextBefore)

        // GreenMail matches FROM only against the whole address.
        assertEquals(listOf(b), c.messages("INBOX", query = "caio@localhost").messages.map { it.uid })
        // Subject search ignores case here: "gama" finds "Gama".
        assertEquals(listOf(g), c.messages("INBOX", query = "gama").messages.map { it.uid })
        assertEquals(listOf(g, b), c.messages("INBOX", filter = Filter.UNSEEN).messages.map { it.uid })
        c.setFlagged("INBOX", a, true)
        assertEquals(listOf(a), c.messages("INBOX", filter = Filter.FLAGGED).messages.map { it.uid })
        // Query and filter combine: g matches the text but is not flagged, so nothing is returned.
        assertEquals(emptyList<Long>(), c.messages("INBOX", query = "gama", filter = Filter.FLAGGED).messages.map { it.uid })
    }

    /** Job 7: HTML and plain bodies, the inline image embedded, the attachment listed and saved, marked read. */
    @Test fun openAndDownload() = runBlocking {
        // These bytes only need to come back unchanged inside the data URI.
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val pdf = "%PDF-1.4 teste".toByteArray()
        val m = t.message("Com anexo").apply {
            // Tree: mixed(related(alternative(plain, html), inline image with Content-ID logo),
            // pdf attachment).
            setContent(multi("mixed",
                MimeBodyPart().apply { setContent(multi("related",
                    MimeBodyPart().apply { setContent(multi("alternative",
                        MimeBodyPart().apply { setText("texto puro", "UTF-8") },
                        MimeBodyPart().apply { setText("<p>Oi <img src=\"cid:logo\"></p>", "UTF-8", "html") })) },
                    part(png, "image/png") { setContentID("<logo>"); disposition = Part.INLINE })) },
                part(pdf, "application/pdf") { fileName = "doc.pdf"; disposition = Part.ATTACHMENT }))
            // saveChanges updates headers such as Content-Type to fit the new content before the
            // message is stored.
            saveChanges()
        }
        val uid = t.put(m)
        // The listing already reports an attachment from the structure, without opening the
        // message.
        assertTrue(c.messages("INBOX").messages.single().hasAttachments)
        val d = c.message("INBOX", uid)
        // The cid:logo reference is replaced by a base64 data URI of the inline part, so the HTML
        // shows the image without another fetch.
        assertEquals("<p>Oi <img src=\"data:image/png;base64,${Base64.getEncoder().encodeToString(png)}\"></p>", d.html)
        assertEquals("texto puro", d.text)
        // The inline image is not listed; only the part with ATTACHMENT disposition is.
        assertEquals(listOf("doc.pdf" to "application/pdf"), d.attachments.map { it.name to it.mime })
        // Opening marks the message seen in the returned summary and also on the server.
        assertTrue(d.summary.seen && t.flags("INBOX", uid).contains(Flags.Flag.SEEN))
        // The download lands in the temporary folder and holds exactly the attachment bytes.
        assertArrayEquals(pdf, c.download("INBOX", uid, d.attachments[0], tmp.root).readBytes())
    }

    /** Job 8: star/read, archive (creating "Archives"), junk (refused without a junk folder), delete, move. */
    @Test fun actions() = runBlocking {
        // Neither an archive folder nor a junk folder exists at this point.
        t.folders("Trash", "Work")
        val (a, b, d, e) = (1..4).map { t.put(t.message("M$it")) }
        // The folders are listed before the actions run, and listed again after Junk is created
        // below, so the client works with the current folder set.
        c.folders()
        c.setSeen("INBOX", a, true); c.setFlagged("INBOX", a, true)
        // Flags.contains(Flags) holds only when both SEEN and FLAGGED are set.
        assertTrue(t.flags("INBOX", a).contains(Flags(Flags.Flag.SEEN).apply { add(Flags.Flag.FLAGGED) }))
        c.setFlagged("INBOX", a, false)
        assertTrue(!t.flags("INBOX", a).contains(Flags.Flag.FLAGGED))

        // With no archive folder, archive creates "Archives" and moves the message there.
        c.archive("INBOX", a)
        assertEquals(1, t.count("Archives"))
        // Junk does not create a folder; it fails with this message.
        assertEquals("Este servidor não tem pasta de lixo eletrônico", runCatching { c.junk("INBOX", b) }.exceptionOrNull()?.message)
        t.folders("Junk"); c.folders()
        c.junk("INBOX", b)
        assertEquals(1, t.count("Junk"))

        // Delete outside Trash moves the message into Trash.
        c.delete("INBOX", d)
        assertEquals(1, t.count("Trash"))
        // Inside Trash, delete removes the message for good; UIDs are per folder, so the UID is
        // read from the Trash listing.
        c.delete("Trash", c.messages("Trash").messages.single().uid)
        assertEquals(0, t.count("Trash"))
        c.moveTo("INBOX", e, "Work")
        assertEquals(listOf(0, 1), listOf(t.count("INBOX"), t.count("Work")))
    }

    /** Job 10: send with cc/bcc, reply headers and an attachment, a copy in Sent; no recipient refused. */
    @Test fun send() = runBlocking {
        t.folders("Sent")
        c.folders()
        // Recipients that are only blank are refused before anything is sent.
        assertEquals("Informe pelo menos um destinatário",
            runCatching { c.send(Outgoing(" ", "", "", "x", "y")) }.exceptionOrNull()?.message)
        // The arguments are to, cc, bcc, subject and body; the attachment gives a name, a type, a
        // size of 3 and a factory for its stream.
        c.send(Outgoing("bia@localhost", "caio@localhost", "davi@localhost", "Re: Oi", "corpo",
            inReplyTo = "<a@x>", references = "<r@x>",
            attachments = listOf(OutgoingAttachment("nota.txt", "text/plain", 3) { "abc".byteInputStream() })))
        // Waits up to 5 s for 3 deliveries, one for each recipient.
        assertTrue(t.gm.waitForIncomingEmail(5000, 3))
        val inbox = { e: String -> t.gm.managers.imapHostManager.getInbox(t.gm.managers.userManager.getUserByEmail(e)).messages }
        assertEquals(listOf(1, 1, 1), listOf("bia", "caio", "davi").map { inbox("$it@localhost").size })
        inbox("bia@localhost")[0].mimeMessage.run {
            assertEquals("<a@x>", getHeader("In-Reply-To")[0])
            // References keeps the earlier references and appends the In-Reply-To id.
            assertEquals("<r@x> <a@x>", getHeader("References")[0])
            // The bcc recipient got a copy, yet the delivered message has no Bcc header.
            assertNull(getHeader("Bcc"))
        }
        // The copy the client saves in Sent is stored as seen.
        val copy = c.messages("Sent").messages.single()
        assertTrue(copy.seen)
        val d = c.message("Sent", copy.uid)
        assertEquals("corpo" to listOf("nota.txt"), d.text to d.attachments.map { it.name })
    }

    /** checkNew: the first call only sets the mark; later only unread mail above it counts; a new UIDVALIDITY resets. */
    @Test fun checkNewWithMark() = runBlocking {
        // Mail that was already there before the first check never counts.
        t.put(t.message("Velha"))
        // With a null mark, the first call returns a mark and no new messages.
        val (m0, n0) = c.checkNew("INBOX", null)
        assertTrue(n0.isEmpty())
        // A seen message above the mark is skipped; only unread ones are reported.
        t.put(t.message("Lida"), seen = true)
        val nova = t.put(t.message("Nova"))
        val (m1, n1) = c.checkNew("INBOX", m0)
        assertEquals(listOf(nova), n1.map { it.uid })
        // The mark keeps its UIDVALIDITY and moves up to the highest reported UID.
        assertEquals(InboxMark(m0.uidValidity, nova), m1)
        assertTrue(c.checkNew("INBOX", m1).second.isEmpty())
        // A different UIDVALIDITY resets the mark and reports nothing, as the first call does.
        assertTrue(c.checkNew("INBOX", InboxMark(m1.uidValidity + 1, 0)).second.isEmpty())
    }
}
