package br.com.weltedex.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import br.com.weltedex.MainActivity
import br.com.weltedex.TestApp
import br.com.weltedex.TestMail
import br.com.weltedex.calendar.CalendarModel
import br.com.weltedex.data.AccountStore
import br.com.weltedex.stubs.FakeCalendarProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Issue 6 and job 16 through MainActivity; each test runs on a wide and on a narrow window (subclasses below). */
abstract class SpacesTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val mail = TestMail()
    /** Mailbox and stored account before the activity starts. */
    @get:Rule(order = 2) val seed = object : ExternalResource() {
        override fun before() {
            mail.folders("Sent", "Archive", "Projetos")
            val h = 3_600_000L
            val now = System.currentTimeMillis()
            // 52 in the inbox: the first page (50) leaves "Aviso 1" and "Antiga" for "Carregar mais".
            mail.put(mail.message("Antiga", date = Date(now - 100 * h)))
            for (n in 1..50) mail.put(mail.message("Aviso $n", date = Date(now - (60 - n) * h)))
            val root = mail.message("Reunião", date = Date(now - 5 * h))
            mail.put(root)
            mail.put(mail.message("Re: Reunião", from = "Ana <ana@localhost>", date = Date(now - h), inReplyTo = root.messageID), "Sent", true)
            mail.put(mail.message("Plano"), "Projetos")
            AccountStore(app.ctx).save(mail.account())
        }
    }
    @get:Rule(order = 3) val rule = createAndroidComposeRule<MainActivity>()

    private val wide get() = rule.activity.resources.configuration.screenWidthDp >= 760
    private val vm get() = ViewModelProvider(rule.activity)[MailViewModel::class.java]
    /** Text or, for icon-only buttons, contentDescription. */
    private fun m(s: String) = hasText(s) or hasContentDescription(s)
    private fun seen(s: String, exact: Boolean = true) = rule.onAllNodes(
        if (exact) m(s) else hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(s: String, exact: Boolean = true) = rule.waitUntil(10_000) { seen(s, exact) }
    private fun click(s: String) = rule.onNode(m(s)).performClick()
    private fun scrollList(to: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(to)
    private fun back() { rule.waitForIdle(); rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    private fun reader() = waitFor("Bia Souza <bia@localhost>") // only the reader's header shows the full address

    @Test
    fun mail() {
        // A conversation whose reply lives in Sent.
        rule.waitUntil(10_000) { seen("Expandir conversa") }
        // Buttons that show only a placeholder shape show their word.
        for (w in listOf("Agenda", "Contatos", "Configurações", "Selecionar todas")) rule.onNode(hasText(w)).assertExists()
        click("Expandir conversa")
        waitFor("Re: Reunião")
        // Bulk archive of two checked messages.
        click("Selecionar: Aviso 50")
        click("Selecionar: Aviso 49")
        click("Arquivar selecionadas")
        rule.waitUntil(10_000) { mail.count("Archive") == 2 && !seen("Aviso 50") && !seen("Aviso 49") }
        assertEquals(50, mail.count("INBOX"))
        // Load more brings the second page.
        scrollList(hasText("Carregar mais"))
        click("Carregar mais")
        rule.waitUntil(10_000) { runCatching { scrollList(hasText("Antiga")) }.isSuccess }
        // Open a folder from the list (narrow: through the folder panel) and a message from the list.
        if (!wide) click("Pastas")
        click("Projetos")
        waitFor("Plano")
        rule.onNodeWithText("Plano").performClick()
        reader()
        if (wide) {
            // The list takes at most half of the room beside the folders, so the reader keeps as much as the list.
            val list = rule.onNode(hasScrollToNodeAction()).fetchSemanticsNode().boundsInRoot
            assertTrue(rule.onRoot().fetchSemanticsNode().boundsInRoot.right - list.right >= list.width)
        }
    }

    @Test
    fun backClosesPanelSelectionReaderSpaceInOrder() {
        waitFor("Aviso 50")
        click("Selecionar: Aviso 50")
        if (!wide) {
            click("Pastas")
            waitFor("Projetos")
            back()
            rule.waitUntil(10_000) { !seen("Projetos") }
            assertEquals(1, vm.checked.size)
        }
        rule.onNodeWithText("Aviso 48").performClick()
        reader()
        if (wide) click("Contatos") // narrow: the reader hides the spaces bar, so the space comes after it
        back()
        assertTrue(vm.checked.isEmpty())
        assertNotNull(vm.selected)
        back()
        assertNull(vm.selected)
        if (!wide) click("Contatos")
        assertEquals(Space.CONTACTS, vm.space)
        back()
        assertEquals(Space.MAIL, vm.space)
    }

    @Test
    fun contacts() {
        click("Contatos")
        click("Novo contato")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Carla Dias")
        fields[1].performTextInput("carla@exemplo.com")
        click("Salvar")
        waitFor("Carla Dias")
        // "Importar" opens the system picker (OpenDocument); the test answers it through the activity's
        // result path with a file:// Uri of a temp .vcf.
        val vcf = File.createTempFile("contatos", ".vcf").apply {
            deleteOnExit()
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Davi Lima\r\nEMAIL:davi@exemplo.com\r\nEND:VCARD\r\n")
        }
        click("Importar")
        val sa = shadowOf(rule.activity)
        val pick = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        sa.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(vcf)))
        waitFor("Davi Lima")
    }

    @Test
    fun calendar() {
        val today = LocalDate.now()
        val cp = FakeCalendarProvider.register()
        val calId = cp.addCalendar("Pessoal", 0xFF1E88E5.toInt())
        val start = today.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        cp.addEvent(calId, "Dentista", start, start + 3_600_000)
        // An event that has no status (NULL) is shown too.
        cp.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId); put(CalendarContract.Events.TITLE, "Reunião de pais")
            put(CalendarContract.Events.DTSTART, start + 7_200_000); put(CalendarContract.Events.DTEND, start + 9_000_000)
            putNull(CalendarContract.Events.STATUS)
        })
        // An ICS link served here over HTTPS (normalizeUrl makes every link https).
        val d = DateTimeFormatter.BASIC_ISO_DATE
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//PT\r\nBEGIN:VEVENT\r\nUID:f1@t\r\nDTSTAMP:20260101T000000Z\r\n" +
            "DTSTART;VALUE=DATE:${d.format(today)}\r\nDTEND;VALUE=DATE:${d.format(today.plusDays(1))}\r\nSUMMARY:Feira de livros\r\n" +
            "END:VEVENT\r\nEND:VCALENDAR\r\n"
        val server = https()
        server.createContext("/agenda.ics") { x ->
            val b = ics.toByteArray()
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        server.start()
        try {
            val cal = ViewModelProvider(rule.activity)[CalendarModel::class.java]
            assertNull(runBlocking { cal.addLink("Cidade", "https://localhost:${server.address.port}/agenda.ics", 0xFF2E7D32.toInt()) })
            click("Agenda")
            waitFor("Dentista", exact = false)
            waitFor("Reunião de pais", exact = false)
            waitFor("Feira de livros", exact = false)
            // Hide the device calendar: its event goes, the link's stays, and the choice is kept in the settings.
            rule.onNodeWithText("Pessoal").performScrollTo().performClick()
            rule.waitUntil(10_000) { !seen("Dentista", exact = false) }
            assertTrue(seen("Feira de livros", exact = false))
            assertEquals(setOf(calId), vm.settings.hiddenCalendars)
        } finally {
            server.stop(0)
        }
    }

    private fun https(): HttpsServer {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("greenmail.tls.keystore.file")).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ctx) }
    }
}

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w900dp-h700dp")
class WideSpacesTest : SpacesTest()

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h800dp")
class NarrowSpacesTest : SpacesTest()
