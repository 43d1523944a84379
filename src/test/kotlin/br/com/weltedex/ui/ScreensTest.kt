/*
 * UI tests that start MainActivity on a 900×700 dp screen under a Compose rule and drive the
 * setup, settings, compose and reader screens by their visible text, with the mail server behind
 * them. The rules apply in order: the app context, the mail server for EMAIL, a watcher that seeds
 * the server and stored data, and then the Compose rule, which launches the activity. The helpers
 * find text fields by their set-text action and index, wait for text, and search the view tree for
 * the EditText the rich editor uses.
 */
package br.com.weltedex.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import br.com.weltedex.MainActivity
import br.com.weltedex.TestApp
import br.com.weltedex.TestMail
import br.com.weltedex.data.AccountStore
import br.com.weltedex.data.LayoutPref
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.data.ThemePref
import br.com.weltedex.mail.Person
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.util.Date
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

private const val EMAIL = "ana@weltedex.test"

/** The screens of the first commit, driven through MainActivity against GreenMail. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w900dp-h700dp")
class ScreensTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val mail = TestMail(EMAIL)
    /** Before the activity starts: an Archive folder, and (except for setup) a stored account the view model opens. */
    @get:Rule(order = 2) val seed = object : TestWatcher() {
        override fun starting(d: Description) {
            mail.folders("Archive")
            if (!d.methodName.startsWith("setup")) AccountStore(app.ctx).save(mail.account())
            // Settings tests also allow remote content for one sender, so clearing the exceptions
            // can be seen to bring the count to 0.
            if (d.methodName.startsWith("settings")) AccountStore(app.ctx).allowRemote("loja@weltedex.test")
        }
    }
    /**
     * Last in order, so the activity starts after the seeding above.
     */
    @get:Rule(order = 3) val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = app.ctx
    /**
     * Taken from the activity's own provider, so it is the same view model the screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MailViewModel::class.java]
    /**
     * Fields are picked by index in semantics order, so indexes depend on the current screen
     * layout.
     */
    private fun input(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun inputs() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shown(text, substring) }
    /**
     * Scrolls first, so items below the visible part of long screens can be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun setupChecksLoginStoresAccountAndOpensInbox() {
        // An empty form stops at the e-mail check first.
        click("Continuar")
        rule.onNodeWithText("E-mail inválido").assertExists()
        input(0).performTextInput("Ana Souza")
        input(1).performTextInput(EMAIL)
        click("Continuar")
        // With a valid address, the password check comes next.
        rule.onNodeWithText("Informe a senha").assertExists()

        rule.onNodeWithText("▸ Configuração manual").performClick()
        rule.onNodeWithText("Recebimento (IMAP)").assertExists()
        // Fields 3 and 4 are the IMAP host and port, 6 and 7 the SMTP host and port; port fields
        // are replaced because they hold defaults.
        input(3).performTextInput("localhost")
        input(4).performTextReplacement(mail.gm.imaps.port.toString())
        input(6).performTextInput("localhost")
        input(7).performTextReplacement(mail.gm.smtps.port.toString())
        click("STARTTLS")
        // onLast picks the menu entry among the nodes showing SSL/TLS; afterwards no field shows
        // STARTTLS.
        rule.onAllNodesWithText("SSL/TLS").onLast().performClick()
        assertFalse(shown("STARTTLS"))

        // A wrong password fails the login check, and nothing is stored.
        input(2).performTextInput("errada")
        click("Continuar")
        waitFor("Confira a senha", substring = true)
        assertEquals(null, AccountStore(ctx).load())

        input(2).performTextReplacement(mail.password)
        click("Continuar")
        // The empty-inbox text means setup finished and the inbox opened.
        waitFor("Nenhuma mensagem nesta pasta")
        assertFalse(shown("Configure sua conta de e-mail"))
        val stored = AccountStore(ctx).load()!!
        assertEquals(listOf(EMAIL, "Ana Souza", mail.password, "localhost", mail.gm.smtps.port),
            listOf(stored.email, stored.name, stored.password, stored.config.smtp.host, stored.config.smtp.port))
        // Reads the raw "conta" preferences to check that the password is not stored there in
        // plain text.
        val raw = ctx.getSharedPreferences("conta", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw, raw.contains(mail.password))
    }

    @Test
    fun settingsControlsAreStored() {
        rule.onNodeWithContentDescription("Configurações").performClick()
        // Section titles are text nodes without a click action, which keeps them apart from
        // buttons with the same words.
        for (f in listOf("Contas de e-mail", "Conta selecionada: $EMAIL", "Assinatura", "Notificações", "Contatos",
                "Agendas", "Aparência", "Privacidade", "Sobre e atualizações")) rule.onNode(hasText(f) and !hasClickAction()).assertExists()

        // Each pair clicks the current value to open its choices, then picks the new one.
        click("Do sistema"); click("Escuro")
        click("Coloridos (cada tipo de pasta com sua cor)"); click("Simples (uma cor só)")
        click("Agrupar mensagens em conversas (respostas dentro da mensagem original)")
        click("Vertical (lista ao lado da mensagem)"); click("Clássico (lista em cima, mensagem embaixo)")
        click("Permitir conteúdo remoto em todas as mensagens")
        click("Limpar exceções")
        click("Salvar cópia das mensagens enviadas na pasta Enviados")
        click("Guardar nos contatos quem recebe as mensagens que eu envio (\"Coletados\")")
        click("Mostrar remetente e assunto na tela de bloqueio")
        click("15 minutos"); click("1 hora")
        // Turning notify off hides the interval row, so the interval is changed before this click.
        click("Avisar quando chegar e-mail novo")
        rule.onNodeWithText("Verificar a cada").assertDoesNotExist()

        val s = PrefsStore(ctx).load(EMAIL)
        // Expected order: theme, colorIcons, threads, layout, remoteAll, saveSent, collectSent,
        // notifyLockScreen, notifyMinutes, notify.
        assertEquals(listOf(ThemePref.DARK, false, false, LayoutPref.CLASSIC, true, false, false, true, 60, false),
            listOf(s.theme, s.colorIcons, s.threads, s.layout, s.remoteAll, s.saveSent, s.collectSent,
                s.notifyLockScreen, s.notifyMinutes, s.notify))
        // "Limpar exceções" removed the sender the watcher allowed.
        assertEquals(0, AccountStore(ctx).remoteAllowCount())
        rule.onNodeWithText("0 remetente(s) com conteúdo remoto sempre permitido.").assertExists()

        // The signature editor saves by itself shortly after typing stops.
        rule.runOnUiThread { editText(rule.activity.window.decorView)!!.setText("Ana Souza, vendas") }
        rule.waitForIdle()  // the edit reaches composition before the clock moves
        rule.mainClock.advanceTimeBy(1_000)  // past the editor's 500 ms save delay
        rule.waitUntil(10_000) { PrefsStore(ctx).load(EMAIL).signatureHtml.contains("Ana Souza, vendas") }
    }

    @Test
    fun composeWindowRefusesNoRecipientSuggestsAndAsksBeforeDiscard() {
        rule.onNodeWithText("Escrever").performClick()
        rule.onNodeWithText("Enviar").performClick()
        waitFor("Informe pelo menos um destinatário")
        // The refusal happens before any sending starts.
        assertEquals(false, vm.sending)

        val att = DraftAttachment("nota.txt", "text/plain", 3, Uri.parse("file:///nota.txt"))
        // Saving a contact gives the "Para" field a suggestion; composing while the window is open
        // replaces its draft.
        rule.runOnUiThread { vm.saveContact(Person("Bia Souza", "bia@weltedex.test")); vm.compose(Draft(body = "<p>Bom dia</p>", attachments = listOf(att))) }
        rule.waitForIdle()
        // The open window took the new draft: its editor shows the new body.
        assertEquals("Bom dia", editText(rule.activity.window.decorView)!!.text.toString())
        rule.onNode(hasText("Negrito")).assertExists()  // the format buttons show their word
        input(inputs() - 2).performTextInput("bia")  // "Para" (before "Assunto")
        rule.onNodeWithText("Bia Souza").performClick()
        // The cursor went to the end: a second address follows the first.
        input(inputs() - 2).performTextInput("cai@weltedex.test")
        // The picked suggestion becomes "name <address>", and the typed text follows after ", ".
        rule.onNode(hasSetTextAction() and hasText("Bia Souza <bia@weltedex.test>, cai@weltedex.test")).assertExists()

        val before = inputs()
        rule.onNodeWithText("Cc").performClick()
        rule.onNodeWithText("Cco").performClick()
        // Cc and Cco each add one text field.
        assertEquals(before + 2, inputs())

        // The remove control is found by text or content description, whichever it exposes.
        rule.onNode(hasText("Remover nota.txt") or hasContentDescription("Remover nota.txt")).performClick()
        rule.onNodeWithText("nota.txt").assertDoesNotExist()
        // Closing a draft that has content asks first; confirming clears the draft.
        rule.onNodeWithContentDescription("Fechar").performClick()
        rule.onNodeWithText("Descartar esta mensagem?").assertExists()
        rule.onNodeWithText("Descartar").performClick()
        assertEquals(null, vm.draft)
    }

    @Test
    fun readerShowsRemoteBarAttachmentMenuAndMovesToArchive() {
        // An HTML part with a remote image and a text attachment, delivered to EMAIL.
        mail.put(MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress("Bia Souza <bia@weltedex.test>"))
            setRecipients(Message.RecipientType.TO, EMAIL)
            subject = "Convite"
            sentDate = Date()
            setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("<p>Oi</p><img src=\"https://example.invalid/x.png\">", "UTF-8", "html") })
                addBodyPart(MimeBodyPart().apply { setText("abc", "UTF-8"); fileName = "nota.txt"; disposition = Part.ATTACHMENT })
            })
            saveChanges()
        })
        // "Receber" fetches the new message into the list.
        rule.onNodeWithText("Receber").performClick()
        waitFor("Convite")
        rule.onNodeWithText("Convite").performClick()

        // The remote-content bar shows for this sender; tapping it loads the content and hides the
        // bar.
        waitFor("Mostrar conteúdo remoto")
        rule.onNodeWithText("Mostrar conteúdo remoto").performClick()
        rule.onNodeWithText("Mostrar conteúdo remoto").assertDoesNotExist()

        // Tapping the attachment opens a menu; "Salvar em…" launches ACTION_CREATE_DOCUMENT.
        rule.onNodeWithText("nota.txt", substring = true).performClick()
        rule.onNodeWithText("Abrir").assertExists()
        rule.onNodeWithText("Salvar em…").performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_CREATE_DOCUMENT }

        rule.onNodeWithContentDescription("Mais").performClick()
        rule.onNodeWithText("Mover para…").performClick()
        // "Arquivo" is the label for the Archive folder; onLast picks the entry in the move
        // dialog.
        rule.onAllNodesWithText("Arquivo").onLast().performClick()
        rule.waitUntil(10_000) { mail.count("Archive") == 1 && mail.count("INBOX") == 0 }
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
}
