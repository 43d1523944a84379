package br.com.weltedex

import br.com.weltedex.calendar.CalEvent
import br.com.weltedex.calendar.IcsCalendar
import br.com.weltedex.calendar.layoutWeek
import br.com.weltedex.calendar.monthGrid
import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactFiles
import br.com.weltedex.contacts.mergeContacts
import br.com.weltedex.contacts.suggest
import br.com.weltedex.mail.AutoConfig
import br.com.weltedex.mail.MailFolder
import br.com.weltedex.mail.MessageSummary
import br.com.weltedex.mail.Person
import br.com.weltedex.mail.Role
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig
import br.com.weltedex.mail.TextToHtml
import br.com.weltedex.mail.buildConversations
import br.com.weltedex.mail.folderTree
import br.com.weltedex.mail.parseIds
import jakarta.mail.internet.InternetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Pure rules the jobs rest on (3, 6, 7, 10, 11, 12). */
class RulesTest {

    @Test
    fun plainTextBecomesHtml() {
        val text = "Olá <b>&\nveja https://ex.com/a?b=1&c=2.\n> citação\n> > mais\nfim (http://x.org/p)"
        assertEquals("<div class=\"pt\">Olá &lt;b&gt;&amp;<br>" +
            "veja <a href=\"https://ex.com/a?b=1&amp;c=2\">https://ex.com/a?b=1&amp;c=2</a>.<br>" +
            "<blockquote>citação<br><blockquote>mais<br></blockquote></blockquote>" +
            "fim (<a href=\"http://x.org/p\">http://x.org/p</a>)<br></div>", TextToHtml.render(text))
    }

    @Test
    fun addressesAndIds() {
        // The app's own address parsing (MailClientBuildMessage.parseAddresses / MailViewModel) splits on ',' and ';'.
        for (name in listOf("Silva, Ana", "Ana; Bia", "Dr. \"Zé\" Souza", "Ana Souza")) {
            val parsed = InternetAddress.parse(Person(name, "ana@ex.com").toString().replace(';', ','), false)
            assertEquals(name, 1, parsed.size)
            assertEquals("ana@ex.com", parsed[0].address)
            assertEquals(name.replace('"', '\'').replace(';', ','), parsed[0].personal)
        }
        assertEquals("ana@ex.com", Person("", "ana@ex.com").toString())
        assertEquals(listOf("<a@x>", "<b@y>"), parseIds("<A@x>  <b@y>\r\n <a@X>"))
        assertEquals(emptyList<String>(), parseIds(null))
    }

    @Test
    fun folderTreeOrdersRolesThenNamesAndNests() {
        fun f(n: String, role: Role? = null) = MailFolder(n, n.substringAfterLast('/'), role, 0, 0, true)
        val raw = listOf(f("Projetos/2024/jan"), f("Trash", Role.TRASH), f("arquivo"), f("Projetos"),
            f("Sent", Role.SENT), f("INBOX", Role.INBOX), f("Projetos/Abc"))
        val tree = folderTree(raw, raw.associate { it.fullName to '/' })
        assertEquals(listOf("INBOX", "Sent", "Trash", "arquivo", "Projetos", "Projetos/Abc", "Projetos/2024/jan"),
            tree.map { it.fullName })
        val p = tree.first { it.fullName == "Projetos" }
        val jan = tree.first { it.fullName == "Projetos/2024/jan" }
        assertEquals(listOf(0, true), listOf(p.depth, p.hasChildren))
        assertEquals(listOf(1, "Projetos", false), listOf(jan.depth, jan.parent, jan.hasChildren))
    }

    @Test
    fun conversationsJoinRepliesAcrossFolders() {
        fun m(uid: Long, folder: String, id: String, t: Long, reply: String? = null, refs: List<String> = emptyList()) =
            MessageSummary(uid, null, emptyList(), "s$uid", Date(t), true, false, false, folder, id, reply, refs)
        val root = m(1, "INBOX", "<a@x>", 100)
        val mine = m(7, "Sent", "<c@x>", 200, refs = listOf("<a@x>"))
        val reply = m(2, "INBOX", "<b@x>", 300, reply = "<c@x>")
        val copy = m(9, "Archive", "<b@x>", 300, reply = "<c@x>")
        val alone = m(3, "INBOX", "<d@x>", 400)
        val sentOnly = m(8, "Sent", "<e@x>", 500)
        val convs = buildConversations(listOf(copy, mine, reply, root, alone, sentOnly), "INBOX")
        assertEquals(listOf(listOf(alone), listOf(root, mine, reply)), convs.map { it.all })
        assertEquals(1, convs[1].root.uid)
    }

    @Test
    fun discoveryRules() {
        val xml = """<clientConfig><emailProvider id="ex.com">
            <incomingServer type="pop3"><hostname>pop.ex.com</hostname><port>995</port><socketType>SSL</socketType></incomingServer>
            <incomingServer type="imap"><hostname>imap.ex.com</hostname><port>143</port><socketType>STARTTLS</socketType>
              <username>%EMAILLOCALPART%</username></incomingServer>
            <incomingServer type="imap"><hostname> imap.%EMAILDOMAIN% </hostname><port>993</port><socketType>SSL</socketType>
              <username>%EMAILLOCALPART%</username></incomingServer>
            <outgoingServer type="smtp"><hostname>smtp.ex.com</hostname><port>587</port><socketType>STARTTLS</socketType>
              <username>%EMAILADDRESS%</username></outgoingServer>
            </emailProvider></clientConfig>"""
        val c = AutoConfig.parseIspdb(xml, "ana@ex.com")!!
        assertEquals(ServerConfig("imap.ex.com", 993, Security.SSL, "ana"), c.imap)
        assertEquals(ServerConfig("smtp.ex.com", 587, Security.STARTTLS, "ana@ex.com"), c.smtp)
        assertEquals(false, c.guessed)
        assertNull(AutoConfig.parseIspdb(xml.replace("outgoingServer", "x"), "ana@ex.com"))
        assertEquals(listOf("l.google.com", "google.com"), AutoConfig.mxCandidates("ASPMX.L.Google.com."))
        assertEquals(listOf("example.com"), AutoConfig.mxCandidates("mx.example.com"))
    }

    @Test
    fun contactFilesReadAndRoundTrip() {
        val v21 = "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Concei=C3=A7=C3=A3o;Jos=C3=A9;;;\r\n" +
            "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Jos=C3=A9 Concei=\r\n=C3=A7=C3=A3o\r\n" +
            "TEL;CELL:+55 11 9999\r\nEMAIL;INTERNET:Jose@Ex.com\r\nEMAIL;HOME:jose@ex.com\r\nEMAIL:z@ex.com\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Silva;Ana;;Dra.;\r\nitem1.EMAIL;TYPE=INTERNET:mailto:Ana@Ex.com\r\n" +
            "ORG:Acme\\, Ltda;Vendas\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:3.0\r\nFN:Sem Email\r\nEND:VCARD\r\n"
        assertEquals(listOf(
            Triple("José Conceição", "jose@ex.com", "+55 11 9999"), Triple("José Conceição", "z@ex.com", "+55 11 9999"),
            Triple("Dra. Ana Silva", "ana@ex.com", "")), ContactFiles.parse(v21).map { Triple(it.name, it.email, it.phone) })
        assertEquals("Acme, Ltda", ContactFiles.parse(v21)[2].company)
        val csv = "Nome;E-mail;Telefone;Empresa\r\n\"Souza; Bia\";Bia@ex.com;555;Firma\r\n\r\nCarlos;carlos@ex.com;;\r\n"
        assertEquals(listOf(Contact("1", "Souza; Bia", "bia@ex.com", "555", "Firma"), Contact("1", "Carlos", "carlos@ex.com")),
            ContactFiles.parse(csv).map { it.copy(id = "1") })
        val out = listOf(Contact("1", "Souza, Bia \\ Jr", "bia@ex.com", "+55 (11) 5", "Acme, Ltda; Vendas"),
            Contact("1", "Carlos", "carlos@ex.com"))
        assertEquals(out, ContactFiles.parse(ContactFiles.toVcf(out)).map { it.copy(id = "1") })
    }

    @Test
    fun mergeAndSuggest() {
        val ana = Contact(name = "Ana Souza", email = "ana@x.com")
        val bia = Contact(name = "Bia", email = "bia@x.com", company = "Firma", collected = true)
        val (merged, added) = mergeContacts(listOf(bia, ana), listOf(
            Contact(name = "Outra", email = " ANA@X.com ", phone = "1"), Contact(email = "inválido"),
            Contact(name = "B", email = "bia@x.com", company = "Outra"), Contact(name = "Carlos", email = "Carlos@Y.com")))
        assertEquals(1, added)
        assertEquals(listOf(ana.copy(phone = "1"), bia.copy(collected = false)), merged.take(2))
        assertEquals("carlos@y.com", merged[2].email)
        val all = listOf(ana, Contact(name = "Bruno", email = "bruno@souza.com"), Contact(name = "Carla", email = "carla@z.com", collected = true),
            Contact(name = "Carol", email = "carol@z.com"), Contact(name = "Zé", email = "ze@x.com"))
        assertEquals(listOf("Ana Souza", "Bruno"), suggest(all, " So").map { it.name })
        assertEquals(listOf("Carol", "Carla"), suggest(all, "car").map { it.name })
        assertEquals(listOf("Carla"), suggest(all, "car", exclude = setOf("carol@z.com")).map { it.name })
        assertEquals(emptyList<Contact>(), suggest(all, "  "))
    }

    @Test
    fun monthGridDaysAndWeekLanes() {
        assertEquals(LocalDate.of(2026, 3, 29), monthGrid(YearMonth.of(2026, 4)).first())
        val march = monthGrid(YearMonth.of(2026, 3)) // starts on a Sunday
        assertEquals(listOf(42, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 4, 11)), listOf(march.size, march.first(), march.last()))
        fun d(day: Int, h: Int = 0) = LocalDateTime.of(2026, 4, day, h, 0)
        fun ev(t: String, s: LocalDateTime, e: LocalDateTime, allDay: Boolean) = CalEvent(t.hashCode().toLong(), 1, t, s, e, allDay, "", "", 0)
        assertEquals(listOf(LocalDate.of(2026, 4, 1), LocalDate.of(2026, 4, 2)), ev("a", d(1), d(3), true).days())
        assertEquals(listOf(LocalDate.of(2026, 4, 1)), ev("t", d(1, 22), d(2), false).days())
        assertEquals(listOf(LocalDate.of(2026, 4, 2)), ev("i", d(2, 9), d(1), false).days())
        val week = (5..11).map { LocalDate.of(2026, 4, it) }
        val segs = layoutWeek(week, listOf(ev("B", d(6, 10), d(6, 11), false), ev("C", d(7), d(14), true),
            ev("A", d(3), d(8), true), ev("D", d(9), d(10), true), ev("X", d(20), d(21), true)))
        assertEquals(listOf("A 0-2 L0 <", "C 2-6 L1 >", "D 4-4 L0", "B 1-1 L1"), segs.map {
            "${it.event.title} ${it.startCol}-${it.endCol} L${it.lane}" + (if (it.continuesLeft) " <" else "") + (if (it.continuesRight) " >" else "")
        })
        assertEquals(listOf(true, true, true, false), segs.map { it.isBar })
    }

    @Test
    fun icsRecurrenceWithOverride() {
        val ics = """
            BEGIN:VCALENDAR
            VERSION:2.0
            PRODID:-//t//t//PT
            BEGIN:VEVENT
            UID:w1
            DTSTART:20260406T100000Z
            DTEND:20260406T110000Z
            RRULE:FREQ=WEEKLY;COUNT=10
            SUMMARY:Reunião
            END:VEVENT
            BEGIN:VEVENT
            UID:w1
            RECURRENCE-ID:20260413T100000Z
            DTSTART:20260414T150000Z
            DTEND:20260414T160000Z
            SUMMARY:Reunião adiada
            END:VEVENT
            BEGIN:VEVENT
            UID:c1
            DTSTART:20260415T100000Z
            STATUS:CANCELLED
            SUMMARY:Cancelado
            END:VEVENT
            END:VCALENDAR
        """.trimIndent().replace("\n", "\r\n")
        val evs = IcsCalendar.parse(ics, 9, 0, LocalDate.of(2026, 4, 10), LocalDate.of(2026, 4, 28), ZoneOffset.UTC)
        assertEquals(listOf("Reunião adiada 2026-04-14T15:00", "Reunião 2026-04-20T10:00", "Reunião 2026-04-27T10:00"),
            evs.map { "${it.title} ${it.start}" })
        assertEquals(LocalDateTime.of(2026, 4, 20, 11, 0), evs[1].end)
    }
}
