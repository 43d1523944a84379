package br.com.weltedex

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import br.com.weltedex.data.AccountStore
import br.com.weltedex.notify.Notifier
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Job 1: the start with and without an account, and a notification's tap. Each test launches MainActivity itself. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val mail = TestMail()
    @get:Rule(order = 2) val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private fun start(intent: Intent = Intent(app.ctx, MainActivity::class.java)) { scenario = ActivityScenario.launch(intent) }
    @After fun close() { scenario?.close() }
    private fun waitFor(s: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withoutAccountShowsSetup() {
        start()
        waitFor("Configure sua conta de e-mail")
    }

    @Test
    fun withAccountShowsMailbox() {
        mail.put(mail.message("Boas-vindas"))
        AccountStore(app.ctx).save(mail.account())
        start()
        waitFor("Boas-vindas")
    }

    @Test
    fun notificationTapOpensItsMessage() {
        mail.folders("Projetos")
        val uid = mail.put(mail.message("Plano"), "Projetos")
        AccountStore(app.ctx).save(mail.account())
        start(Intent(app.ctx, MainActivity::class.java).putExtra(Notifier.EXTRA_ACCOUNT, mail.email)
            .putExtra(Notifier.EXTRA_FOLDER, "Projetos").putExtra(Notifier.EXTRA_UID, uid))
        // Only the reader's header shows the sender's full address.
        waitFor("Bia Souza <bia@localhost>")
        rule.onNodeWithText("Plano").assertExists()
    }
}
