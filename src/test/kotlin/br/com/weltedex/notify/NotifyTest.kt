/*
 * Tests MailCheckWorker in two ways. It is run directly with two stored accounts, one with a wrong
 * password, and its result and notifications are checked. Its scheduling is checked as unique
 * periodic work that follows the saved Settings. Notifications are read from Robolectric's shadow
 * NotificationManager, and their action PendingIntents are fired to confirm that they change the
 * mail on the server.
 */
package br.com.weltedex.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.weltedex.TestApp
import br.com.weltedex.TestMail
import br.com.weltedex.data.Account
import br.com.weltedex.data.AccountStore
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.data.Settings
import jakarta.mail.Flags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotifyTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val t = TestMail()
    /**
     * A getter, so each read fetches the shadow again and sees the current notifications.
     */
    private val nm get() = shadowOf(app.ctx.getSystemService(NotificationManager::class.java))

    /**
     * Polls cond and idles the main looper between tries, so work posted by fired intents can run;
     * throws IllegalStateException after timeoutMs, 10 s by default.
     */
    private fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    /** Job 14: the worker notifies new mail of the good account past a failing one; the actions reach the server. */
    @Test fun workerNotifiesAndActionsReachServer() {
        // Without this grant, no notifications would be posted.
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        t.folders("Trash")
        AccountStore(app.ctx).run {
            // The failing account is saved first, so the test shows that its error does not stop
            // the check of the next account.
            save(Account("caio@localhost", "Caio", t.account().config, "errada"))
            save(t.account())
        }
        // Each call builds a new worker and runs doWork synchronously.
        val run = { runBlocking { TestListenableWorkerBuilder<MailCheckWorker>(app.ctx).build().doWork() } }
        t.put(t.message("Velha"))
        // The failing login makes the run return retry; the good account only sets its mark, so
        // "Velha" does not notify.
        assertEquals(ListenableWorker.Result.retry(), run())
        assertTrue(nm.allNotifications.isEmpty())

        val u1 = t.put(t.message("Primeira"))
        t.put(t.message("Segunda", from = "Caio <caio@localhost>"))
        run()
        val ns = nm.allNotifications
        val text = { n: Notification, key: String -> n.extras.getCharSequence(key)?.toString() }
        // Expected: one summary with the count and the account address, plus one notification per
        // message with the sender name and the subject.
        assertEquals(setOf("2 e-mails novos" to "ana@localhost", "Bia Souza" to "Primeira", "Caio" to "Segunda"),
            ns.map { text(it, Notification.EXTRA_TITLE) to text(it, Notification.EXTRA_TEXT) }.toSet())
        // Finds the notification by its subject text, then its action by title, and returns that
        // action's PendingIntent.
        val action = { subject: String, label: String ->
            ns.first { text(it, Notification.EXTRA_TEXT) == subject }.actions.first { it.title == label }.actionIntent }

        action("Primeira", "Marcar como lida").send()
        // The action reaches the server asynchronously, so the flag is polled.
        waitUntil { t.flags("INBOX", u1).contains(Flags.Flag.SEEN) }
        action("Segunda", "Excluir").send()
        waitUntil { t.count("Trash") == 1 }
        // INBOX keeps the two messages that were not deleted, and only one notification remains
        // posted.
        assertEquals(listOf(2, 1), listOf(t.count("INBOX"), nm.allNotifications.size))
    }

    /** Job 14: notify on enqueues the periodic check at the chosen interval; off cancels it. */
    @Test fun scheduleFollowsSettings() {
        val prefs = PrefsStore(app.ctx)
        // Blocks on the future for the work named "verificar-emails".
        val infos = { WorkManager.getInstance(app.ctx).getWorkInfosForUniqueWork("verificar-emails").get() }
        prefs.save(Settings(notify = true, notifyMinutes = 60))
        MailCheckWorker.schedule(app.ctx)
        infos().single().run {
            assertEquals(WorkInfo.State.ENQUEUED, state)
            // 60 minutes is 60 × 60,000 = 3,600,000 ms.
            assertEquals(3_600_000L, periodicityInfo?.repeatIntervalMillis)
        }
        prefs.save(Settings(notify = false))
        MailCheckWorker.schedule(app.ctx)
        // Turning notify off cancels the same unique work, so its single entry is now CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, infos().single().state)
    }
}
