/*
 * Drives MailViewModel against the server from TestMail under Robolectric. The tests cover bulk
 * and single message actions, reply, forward and send, several accounts and logout, contact and
 * signature files, editor paragraph styles, the update download with its checksum, and demo mode.
 * Most view model work finishes asynchronously. Tests therefore start an action, check the parts
 * the view model changes at once, then poll with waitUntil until both the view model and the
 * server agree.
 */
package br.com.weltedex.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.text.style.QuoteSpan
import androidx.test.core.app.ApplicationProvider
import br.com.weltedex.TestApp
import br.com.weltedex.TestMail
import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactStore
import br.com.weltedex.data.AccountStore
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.data.SignatureMode
import br.com.weltedex.mail.MailConfig
import br.com.weltedex.mail.MailFolder
import br.com.weltedex.mail.MessageDetail
import br.com.weltedex.mail.MessageSummary
import br.com.weltedex.mail.Person
import br.com.weltedex.mail.Role
import br.com.weltedex.update.UpdateInfo
import com.sun.net.httpserver.HttpServer
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.internet.InternetAddress
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailViewModelTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val mail = TestMail()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by newVm, so waitUntil can show the view model's last message when it times out.
     */
    private lateinit var vm: MailViewModel

    /**
     * Idles the looper before each check, so a condition met by work already posted passes without
     * sleeping.
     */
    private fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out; message=${vm.message}" }
            Thread.sleep(50)
        }
    }

    /** A view model that skips the daily update check (it would go to the internet). */
    private fun newVm() = MailViewModel(ctx.also { PrefsStore(it).lastUpdateCheck = System.currentTimeMillis() }).also { vm = it }

    /**
     * Seeds folders and messages, saves the account, and waits until the folders are loaded and
     * the list matches the INBOX count on the server.
     */
    private fun login(vararg subjects: String): MailViewModel {
        // Archive, Junk, Sent and Trash receive the matching actions in these tests; Projetos
        // serves only as a plain move target.
        mail.folders("Sent", "Trash", "Archive", "Junk", "Projetos")
        subjects.forEach { mail.put(mail.message(it)) }
        newVm()
        runBlocking { vm.saveAccount(mail.account()) }
        waitUntil { vm.listLoaded && vm.folders.isNotEmpty() && vm.messages.size == mail.count("INBOX") }
        return vm
    }

    /**
     * Looks the message up in the current list, so it reflects local flag changes.
     */
    private fun msg(subject: String) = vm.messages.first { it.subject == subject }
    /**
     * Reads the flag from the server, not from the view model.
     */
    private fun seen(folder: String, m: MessageSummary) = mail.flags(folder, m.uid).contains(Flags.Flag.SEEN)

    @Test
    fun bulkReadMoveArchiveDelete() {
        login("a", "b", "c", "d")
        vm.checkAll()
        vm.bulk(MailViewModel.Bulk.READ)
        // A snapshot taken before waiting, so the UIDs checked on the server stay fixed.
        val all = vm.messages.toList()
        waitUntil { all.all { seen("INBOX", it) } }
        // The local list shows all messages as seen and the checked set is cleared once the bulk
        // action starts.
        assertTrue(vm.messages.all { it.seen } && vm.checked.isEmpty())

        vm.toggleChecked(listOf(msg("a").key, msg("b").key))
        vm.bulkMove("Projetos")
        // The moved messages leave the list at once, before the server has finished.
        assertEquals(listOf("c", "d"), vm.messages.map { it.subject }.sorted())
        waitUntil { mail.count("Projetos") == 2 && vm.message != null }
        assertEquals("2 mensagens movidas para Projetos", vm.message)
        // The total drops from 4 to 2 along with the move.
        assertEquals(2, vm.total)

        vm.checkAll()
        vm.bulk(MailViewModel.Bulk.ARCHIVE)
        // The list empties immediately; the server side is waited for below.
        assertTrue(vm.messages.isEmpty())
        waitUntil { mail.count("Archive") == 2 && vm.message == "2 mensagens arquivadas" }
        assertEquals(0, mail.count("INBOX"))

        vm.openFolder("Archive")
        waitUntil { vm.listLoaded && vm.messages.size == 2 }
        vm.checkAll()
        // In Archive, delete moves to Trash rather than removing for good.
        vm.bulk(MailViewModel.Bulk.DELETE)
        waitUntil { mail.count("Trash") == 2 && vm.message == "2 mensagens excluídas" }
        assertEquals(0, mail.count("Archive"))
    }

    @Test
    fun messageActions() {
        login("estrela", "arquivo", "spam", "mover")
        val m = msg("estrela")
        // Both toggles change the local list at once; the server follows later.
        vm.toggleFlag(m)
        vm.toggleSeen(m)
        assertTrue(msg("estrela").flagged && msg("estrela").seen)
        waitUntil { mail.flags("INBOX", m.uid).contains(Flags.Flag.FLAGGED) && seen("INBOX", m) }

        vm.archive(msg("arquivo"))
        waitUntil { mail.count("Archive") == 1 && vm.message == "Mensagem arquivada" }
        vm.junk(msg("spam"))
        waitUntil { mail.count("Junk") == 1 && vm.message == "Movida para o lixo eletrônico" }
        vm.moveTo(msg("mover"), "Projetos")
        waitUntil { mail.count("Projetos") == 1 && vm.message == "Movida para Projetos" }
        vm.delete(msg("estrela"))
        waitUntil { mail.count("Trash") == 1 && vm.message == "Mensagem excluída" }
        assertTrue(vm.messages.isEmpty())
        assertEquals(0, mail.count("INBOX"))
        // The total tracks the four removals down to 0.
        assertEquals(0, vm.total)

        // Deleting inside the trash removes for good.
        vm.openFolder("Trash")
        waitUntil { vm.listLoaded && vm.messages.size == 1 }
        // Cleared because the next delete shows the same text, which would otherwise already
        // match.
        vm.message = null
        vm.delete(vm.messages[0])
        waitUntil { vm.message == "Mensagem excluída" }
        assertEquals(0, mail.count("Trash"))
    }

    @Test
    fun replyForwardAndSend() {
        // A second user on the server, so the reply can be delivered and read back from its inbox.
        val bia = mail.gm.setUser("bia@ex.com.br", "bia@ex.com.br", "x")
        // The display name has a comma inside quotes; the reply must still see a single address.
        mail.put(mail.message("Reunião", "Pauta", from = "\"Silva, Bia\" <bia@ex.com.br>").apply {
            // Adds another To recipient; Cc holds a third person and the account's own address.
            addRecipients(Message.RecipientType.TO, "Carla <carla@localhost>")
            setRecipients(Message.RecipientType.CC, "dora@localhost, ana@localhost")
            saveChanges()
        })
        login()
        vm.open(vm.messages.single())
        waitUntil { vm.detail != null }
        val d = vm.detail!!
        fun emails(s: String) = InternetAddress.parse(s).map { it.address }.toSet()

        // A plain reply goes only to the sender, with an empty Cc and a "Re: " prefix.
        vm.reply(d, all = false)
        assertEquals(setOf("bia@ex.com.br"), emails(vm.draft!!.to))
        assertEquals("", vm.draft!!.cc)
        assertEquals("Re: Reunião", vm.draft!!.subject)
        // Reply-all moves the other To and Cc recipients into Cc and drops the account's own
        // address.
        vm.reply(d, all = true)
        assertEquals(setOf("bia@ex.com.br"), emails(vm.draft!!.to))
        assertEquals(setOf("carla@localhost", "dora@localhost"), emails(vm.draft!!.cc))
        // Forward starts with no recipients and an "Enc: " prefix.
        vm.forward(d)
        assertEquals("" to "Enc: Reunião", vm.draft!!.to to vm.draft!!.subject)

        // No recipient: refused, the draft stays open.
        vm.send(vm.draft!!, "<p>oi</p>", "oi", false)
        // Waits for sending to clear, then the refusal shows in message and the draft stays.
        waitUntil { !vm.sending }
        assertEquals("Informe pelo menos um destinatário", vm.message)
        val biaInbox = mail.gm.managers.imapHostManager.getInbox(bia)
        assertTrue(vm.draft != null && biaInbox.messageCount == 0)

        vm.reply(d, all = false)
        vm.send(vm.draft!!, vm.draft!!.body, "Combinado", false)
        // A successful send closes the draft and stores a copy in Sent.
        waitUntil { vm.draft == null && mail.count("Sent") == 1 }
        assertEquals("Mensagem enviada", vm.message)
        val got = biaInbox.messages.single().mimeMessage
        assertEquals("Re: Reunião", got.subject)
        // In-Reply-To carries the Message-ID of the opened message.
        assertEquals(d.messageId, got.getHeader("In-Reply-To")?.single())
        // The recipient was collected into contacts with collected set to true.
        val c = vm.contacts.single()
        assertEquals("bia@ex.com.br" to true, c.email to c.collected)
    }

    @Test
    fun accountsAddSwitchRenameRemove() {
        login("da Ana")
        val bia = mail.gm.setUser("bia@localhost", "bia@localhost", "outra")
        // The message goes straight into the second user's INBOX on the server.
        mail.gm.managers.imapHostManager.getFolder(bia, "INBOX").appendMessage(mail.message("da Bia"), Flags(), Date())
        val a = mail.account()
        // Same hosts and ports as the first account; only the login user changes.
        val b = a.copy(email = "bia@localhost", name = "Bia", password = "outra",
            config = MailConfig(a.config.imap.copy(user = "bia@localhost"), a.config.smtp.copy(user = "bia@localhost")))

        // Saving another account switches the view to it.
        runBlocking { vm.saveAccount(b) }
        waitUntil { vm.listLoaded && vm.messages.size == 1 }
        assertEquals("bia@localhost" to "da Bia", vm.account!!.email to vm.messages[0].subject)
        assertEquals(2, vm.accounts.size)

        vm.switchAccount("ana@localhost")
        waitUntil { vm.listLoaded && vm.messages.size == 1 }
        assertEquals("ana@localhost" to "da Ana", vm.account!!.email to vm.messages[0].subject)
        vm.rename("Ana Maria")
        assertEquals("Ana Maria", AccountStore(ctx).all().first { it.email == "ana@localhost" }.name)

        // Logout returns false while another account remains, and the view moves to that account.
        assertFalse(vm.logout())
        assertEquals("Conta ana@localhost removida", vm.message)
        assertEquals(listOf("bia@localhost"), AccountStore(ctx).all().map { it.email })
        waitUntil { vm.listLoaded && vm.messages.size == 1 }
        assertEquals("bia@localhost", vm.account!!.email)

        // Local data that the last logout must wipe.
        assertNull(vm.upsertContact(Contact(name = "Carla", email = "carla@ex.com.br")))
        waitUntil { ContactStore(ctx).load().isNotEmpty() }
        // Writes a signature file so the final logout's wipe of local files can be checked.
        vm.sigFile().apply { parentFile!!.mkdirs(); writeText("<p>Bia</p>") }
        // The last logout returns true and clears the accounts, the contacts and the signature
        // folder.
        assertTrue(vm.logout())
        assertNull(vm.account)
        assertTrue(vm.accounts.isEmpty() && AccountStore(ctx).all().isEmpty())
        assertTrue(vm.contacts.isEmpty() && ContactStore(ctx).load().isEmpty())
        assertFalse(File(ctx.filesDir, "assinatura").exists())
    }

    @Test
    fun contactFilesAndSignatureFile() {
        newVm()
        val dir = Files.createTempDirectory("vm").toFile()
        val vcf = File(dir, "agenda.vcf").apply {
            // Two vCards, the second with a TYPE parameter on EMAIL, which the import still reads.
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carla Dias\r\nEMAIL:carla@ex.com.br\r\nEND:VCARD\r\n" +
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dora\r\nEMAIL;TYPE=WORK:dora@ex.com.br\r\nEND:VCARD\r\n")
        }
        vm.importContacts(Uri.fromFile(vcf))
        waitUntil { vm.message != null }
        assertEquals("2 contatos importados", vm.message)
        assertEquals(listOf("Carla Dias" to "carla@ex.com.br", "Dora" to "dora@ex.com.br"), vm.contacts.map { it.name to it.email })
        // A 100 MB file picked by mistake is refused without being read whole.
        val big = object : InputStream() {
            var left = 100_000_000
            override fun read() = if (left-- > 0) 0 else -1
            // A bulk read returns min(len, left) bytes and lowers left by that amount.
            override fun read(b: ByteArray, off: Int, len: Int) = if (left <= 0) -1 else minOf(len, left).also { left -= it }
        }
        shadowOf(ctx.contentResolver).registerInputStream(Uri.parse("content://docs/video.mp4"), big)
        vm.message = null
        vm.importContacts(Uri.parse("content://docs/video.mp4"))
        waitUntil { vm.message != null }
        assertEquals("Arquivo grande demais (máx. 20 MB)", vm.message)
        // More than 70,000,000 left means at most 30,000,000 bytes were read before the 20 MB
        // refusal.
        assertTrue(big.left > 70_000_000)
        val out = File(dir, "saida.vcf")
        // Robolectric's ParcelFileDescriptor cannot open a file for writing without --add-opens java.base/java.io.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.fromFile(out), out.outputStream())
        vm.exportContacts(Uri.fromFile(out))
        waitUntil { vm.message == "2 contatos exportados" }
        assertTrue(out.readText().let { "FN:Carla Dias" in it && "dora@ex.com.br" in it })

        // The image bytes only need to come back unchanged in the editor images folder.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 13)
        // The img path differs from the picked file "logo.png" in folder and letter case, yet the
        // checks below show the image is found and copied.
        val html = File(dir, "assinatura.html").apply { writeText("<html><body><p>Ana Souza</p><img src=\"imagens/Logo.png\"></body></html>") }
        val img = File(dir, "logo.png").apply { writeBytes(png) }
        vm.message = null
        vm.importSignatureFile(listOf(Uri.fromFile(html), Uri.fromFile(img)))
        waitUntil { vm.message != null }
        assertEquals("Assinatura importada", vm.message)
        assertEquals(SignatureMode.HTML_FILE to "assinatura.html", vm.settings.signatureMode to vm.settings.signatureFileName)
        val saved = vm.signatureHtml()!!
        // The saved HTML refers to the copied image by a pombo-img: name, which the regex
        // extracts.
        val name = Regex("pombo-img:([\\w.]+)").find(saved)!!.groupValues[1]
        assertArrayEquals(png, File(EditorImages.dir(ctx), name).readBytes())
    }

    @Test
    fun editorParagraphStyles() {
        val ed = RichEditorState("")
        // The state works on the attached view's text and selection.
        val v = PomboEditText(ctx).also { ed.attach(it) }
        // With the cursor at 0, only the first line gets a bullet.
        v.setText("Um\n\nDois"); v.setSelection(0); ed.toggleBullet()
        // The empty line after a bulleted one is plain, and a bullet there leaves the line above bulleted.
        assertEquals("• Um\n\nDois", ed.text())
        // Offset 3 is the start of the empty line in "Um\n\nDois".
        v.setSelection(3); ed.toggleBullet()
        assertEquals("• Um\n• \nDois", ed.text())
        // A selection from a plain line into a quoted one quotes both, each once.
        v.setText("Um\nDois"); v.setSelection(3); ed.toggleQuote()
        v.setSelection(0, 7); ed.toggleQuote()
        assertEquals("> Um\n> Dois", ed.text())
        // Exactly two QuoteSpans: the line that was already quoted gets no second span.
        assertEquals(2, v.text!!.getSpans(0, 7, QuoteSpan::class.java).size)
    }

    @Test
    fun updateDownloadsAndChecks() {
        // 200,000 bytes repeating 0 to 250, large enough to need several reads.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free local port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        try {
            // Lowercase hex SHA-256, the form UpdateInfo carries.
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            val info = UpdateInfo(13, "0.8.0", "Novidades", "http://127.0.0.1:${server.address.port}/app.apk", sha)
            // Setting Available directly gives downloadUpdate something to fetch without a network
            // check.
            newVm().update = MailViewModel.UpdateState.Available(info)
            vm.downloadUpdate()
            waitUntil { vm.update is MailViewModel.UpdateState.Ready }
            assertArrayEquals(apk, (vm.update as MailViewModel.UpdateState.Ready).apk.readBytes())

            // Shifting the digest two places gives a 64-character value that does not match the
            // file.
            vm.update = MailViewModel.UpdateState.Available(info.copy(sha256 = "00$sha".take(64)))
            vm.downloadUpdate()
            waitUntil { vm.update is MailViewModel.UpdateState.Failed }
            assertEquals(MailViewModel.UpdateState.Failed("Checksum do APK não confere"), vm.update)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun demoFillsStateWithoutNetworkOrStorage() {
        newVm()
        val a = mail.account()
        val inbox = MailFolder("INBOX", "INBOX", Role.INBOX, 1, 0, true)
        val m = MessageSummary(1, Person("Bia", "bia@localhost"), emptyList(), "Demo", Date(), false, false, false, "INBOX")
        val d = MessageDetail(m, emptyList(), emptyList(), null, null, null, "Olá", emptyList())
        // showDemo fills the state directly, without a client or any stored data.
        vm.showDemo(a, listOf(inbox), listOf(m), d)
        vm.importDemoContacts(listOf(Contact(name = "Bia", email = "bia@ex.com.br")))
        // Lets posted state updates land before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a, vm.account)
        assertEquals(listOf("Demo"), vm.conversations.map { it.latest.subject })
        assertEquals(d to m.key, vm.detail to vm.selected)
        // The INBOX is shown under its display name.
        assertEquals("Entrada", vm.folderName())
        assertEquals(listOf("bia@ex.com.br"), vm.contacts.map { it.email })
        assertNull(vm.client)
        assertTrue(AccountStore(ctx).all().isEmpty() && ContactStore(ctx).load().isEmpty())
    }
}
