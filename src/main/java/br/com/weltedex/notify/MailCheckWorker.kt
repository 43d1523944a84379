/*
 * Checks each stored account's inbox in the background and schedules that check with WorkManager.
 * doWork reads the preferences and, if notifications are on, asks each account's client for
 * messages newer than its saved inbox mark. It stores the returned mark and hands the fresh
 * messages to Notifier. The saved per-account mark is the only state carried between runs.
 * schedule starts or cancels the periodic job from the same preferences, and checkSoon queues a
 * single immediate run.
 */
package br.com.weltedex.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import br.com.weltedex.data.AccountStore
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.mail.InboxMark
import br.com.weltedex.mail.MailClient
import java.util.concurrent.TimeUnit

/**
 * Verificação periódica de mensagens novas na caixa de entrada de cada conta, em segundo
 * plano, a cada `notifyMinutes` das preferências.
 */
class MailCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * runAttemptCount starts at 0, so only the first two attempts can return retry; from the third
     * on, a failed account still ends in success.
     */
    override suspend fun doWork(): Result {
        val prefs = PrefsStore(applicationContext)
        val global = prefs.load()
        if (!global.notify) return Result.success()

        var failed = false
        AccountStore(applicationContext).all().forEach { a ->
            val client = MailClient(a.email, a.name, a.config, a.password)
            try {
                val mark = InboxMark.parse(prefs.inboxMark(a.email))
                val (newMark, fresh) = client.checkNew("INBOX", mark)
                // The mark is stored before notifying, so the next run starts after the messages
                // reported here.
                prefs.setInboxMark(a.email, newMark.toString())
                Notifier.show(
                    applicationContext, a.email, "INBOX", fresh, global.notifyLockScreen,
                )
            } catch (_: Exception) {
                // Uma conta que não conecte não interrompe o ciclo das demais.
                failed = true
            } finally {
                // Runs for every account, whether its check succeeded or threw.
                client.close()
            }
        }
        // Alguma conta falhou: tenta de novo, no máximo duas vezes seguidas.
        return if (failed && runAttemptCount < 2) Result.retry() else Result.success()
    }

    companion object {
        private const val PERIODIC = "verificar-emails"
        private const val NOW = "verificar-emails-agora"

        /** Liga/desliga e ajusta o intervalo conforme as preferências atuais. */
        fun schedule(ctx: Context) {
            val s = PrefsStore(ctx).load()
            val wm = WorkManager.getInstance(ctx)
            if (!s.notify) {
                wm.cancelUniqueWork(PERIODIC)
                return
            }
            // A setting below 15 runs every 15 minutes; for example, 5 becomes 15, while the input
            // data keeps the raw 5.
            val request = PeriodicWorkRequestBuilder<MailCheckWorker>(
                s.notifyMinutes.toLong().coerceAtLeast(15L), TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .addTag(PERIODIC)
                .setInputData(workDataOf("minutes" to s.notifyMinutes))
                .build()
            // UPDATE changes the existing unique job in place instead of adding a second periodic
            // job.
            wm.enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request,
            )
        }

        /** Uma verificação imediata, fora do agendamento. */
        fun checkSoon(ctx: Context) {
            // REPLACE drops a still-pending immediate check, so repeated calls leave one queued
            // run.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<MailCheckWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build(),
            )
        }
    }
}
