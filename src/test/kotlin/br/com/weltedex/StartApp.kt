package br.com.weltedex

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import br.com.weltedex.stubs.FakeCalendarProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The start run (not part of `mvn test`): `mvn -q test -Dtest=StartApp` launches MainActivity under
 * Robolectric with the stand-ins and a local GreenMail holding one account with a few messages, prints the
 * setup screen's text, sets the account up through that screen (manual servers) and prints the mailbox.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w900dp-h700dp")
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val mail = TestMail("ana@exemplo.com.br")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun show(title: String) {
        rule.waitForIdle()
        val tree = rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)
        val text = Regex("""Text = '\[(.*)]'""").findAll(tree)
            .map { it.groupValues[1] }.distinct()
        println("\n===== $title =====\n" + text.joinToString("\n") + "\n")
    }

    @Test
    fun start() {
        FakeCalendarProvider.register().addCalendar("Pessoal", 0xFF1E88E5.toInt())
        mail.folders("Sent", "Trash", "Archive", "Junk")
        mail.put(mail.message("Bem-vinda ao WelteDex", "Sua conta está pronta."))
        mail.put(mail.message("Reunião de sexta", "<p>Pauta em <b>anexo</b>.</p>", "Caio <caio@localhost>", html = true))
        mail.put(mail.message("Fotos da viagem", "Olha que lindo!", "Bia Souza <bia@localhost>"), seen = true)
        show("Tela inicial")

        val fields: () -> SemanticsNodeInteractionCollection = { rule.onAllNodes(hasSetTextAction()) }
        fields()[0].performTextInput("Ana")
        fields()[1].performTextInput(mail.email)
        fields()[2].performTextInput(mail.password)
        rule.onNodeWithText("Configuração manual", substring = true).performClick()
        rule.waitForIdle()
        fields()[3].performTextInput("localhost")
        fields()[4].performTextReplacement(mail.gm.imaps.port.toString())
        fields()[6].performTextInput("localhost")
        fields()[7].performTextReplacement(mail.gm.smtps.port.toString())
        rule.onAllNodesWithText("STARTTLS")[0].performScrollTo().performClick()
        rule.onNode(hasText("SSL/TLS") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("Continuar").performScrollTo().performClick()
        val opened = runCatching { rule.waitUntil(20_000) { rule.onAllNodes(hasText("Reunião de sexta")).fetchSemanticsNodes().isNotEmpty() } }
        show("Caixa de entrada")
        opened.getOrThrow()
    }
}
