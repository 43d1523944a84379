/*
 * Posts new-mail notifications for one account and folder. show checks that notifications may be
 * shown, creates the channel if needed, then posts up to five per-message notifications and one
 * summary, all under the group key "conta:" plus the account. Message IDs hash account, folder and
 * uid, and the summary ID hashes the lowercased account, so reposting the same message or account
 * replaces the old notification. Tapping a notification opens MainActivity with the account extra,
 * plus folder and uid extras for single messages. Each action button broadcasts to
 * NotificationActionReceiver with the same extras and the notification ID. clearAccount cancels by
 * that group key.
 */
package br.com.weltedex.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.weltedex.MainActivity
import br.com.weltedex.R
import br.com.weltedex.mail.MessageSummary

/**
 * Cria a notificação de "e-mail novo": avatar com a logo,
 * título com o remetente, assunto, agrupamento por conta e ações
 * (marcar como lida / excluir).
 */
object Notifier {

    /**
     * Channel ID used by every builder here. ensureChannel must run before posting on it.
     */
    const val CHANNEL = "novos_emails"
    /**
     * Extra keys are shared by the open and action intents. The folder and uid extras are set on
     * open intents only when both values are given.
     */
    const val EXTRA_ACCOUNT = "pombo_conta"
    const val EXTRA_FOLDER = "pombo_pasta"
    const val EXTRA_UID = "pombo_uid"
    /**
     * The literal is a Long because it exceeds Int.MAX_VALUE. toInt keeps its bits as a signed
     * ARGB color with full alpha.
     */
    private const val BLUE = 0xFF0061E0.toInt() // cor de destaque

    /** Se o app pode exibir notificações (notificações ativadas + permissão concedida). */
    fun canNotify(ctx: Context): Boolean {
        // Notifications turned off for the app fail here, before any permission check.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Below that, the
        // enabled check alone decides.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Returns early when the channel exists, so the settings below are applied only when the
        // channel is first created.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val ch = NotificationChannel(
            CHANNEL,
            "Novos e-mails",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Aviso quando chega um e-mail novo"
            enableLights(true)
            lightColor = BLUE
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(ch)
    }

    /** Avatar usado na notificação (a logo do app). */
    private fun logo(ctx: Context): Bitmap? = runCatching {
        // A null drawable or any thrown exception makes logo return null. The notifications are
        // then built with a null large icon.
        val drawable = ContextCompat.getDrawable(
            ctx, R.mipmap.ic_launcher
        ) ?: return@runCatching null
        // The 64 dp size is converted to pixels. For example, a density of 2.75 gives 176 px.
        val size = (64 * ctx.resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(
            size, size, Bitmap.Config.ARGB_8888
        )
        // Bounds must cover the whole bitmap, or the drawable draws into whatever bounds it
        // already had.
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bmp))
        bmp
    }.getOrNull()

    /** ID estável da notificação de resumo por conta. */
    private fun accountId(account: String): Int = account.lowercase().hashCode()

    /** ID estável por mensagem. */
    private fun messageId(account: String, folder: String, uid: Long): Int =
        "$account|$folder|$uid".hashCode()

    /**
     * req becomes the PendingIntent request code. Intents to the same activity that differ only in
     * extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the earlier extras.
     */
    private fun openIntent(
        ctx: Context,
        account: String,
        folder: String?,
        uid: Long?,
        req: Int,
    ): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ACCOUNT, account)
            // The summary passes null for both, so its intent carries only the account.
            if (folder != null && uid != null) {
                putExtra(EXTRA_FOLDER, folder)
                putExtra(EXTRA_UID, uid)
            }
        }
        return PendingIntent.getActivity(
            ctx,
            req,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun actionIntent(
        ctx: Context,
        action: String,
        account: String,
        folder: String,
        uid: Long,
        notifId: Int,
    ): PendingIntent {
        val intent = Intent(ctx, NotificationActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_ACCOUNT, account)
            putExtra(EXTRA_FOLDER, folder)
            putExtra(EXTRA_UID, uid)
            putExtra(NotificationActionReceiver.EXTRA_NOTIF, notifId)
        }
        // The request code hashes the action name plus the notification ID. This keeps the read
        // and delete buttons of one message, and those of different messages, as separate
        // PendingIntents.
        return PendingIntent.getBroadcast(
            ctx,
            (action + notifId).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Mostra uma notificação por mensagem nova, num grupo por conta + um resumo. */
    fun show(
        ctx: Context,
        account: String,
        folder: String,
        messages: List<MessageSummary>,
        showOnLock: Boolean,
    ) {
        // With an empty list or no permission, nothing is posted, not even the summary.
        if (messages.isEmpty() || !canNotify(ctx)) return
        ensureChannel(ctx)
        val nm = NotificationManagerCompat.from(ctx)
        val group = "conta:$account"
        val largeIcon = logo(ctx)
        val visibility = if (showOnLock) NotificationCompat.VISIBILITY_PUBLIC
        else NotificationCompat.VISIBILITY_PRIVATE

        // Uma notificação para cada e-mail novo (até 5 detalhadas; o resto no resumo).
        val detailed = messages.take(5)
        // Posts in reverse, so the first of the five messages is notified last.
        for (m in detailed.reversed()) {
            // The same account, folder and uid always give the same ID, so a repeated message
            // replaces its earlier notification instead of adding one.
            val notifId = messageId(account, folder, m.uid)
            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_pombo)
                .setColor(BLUE)
                .setLargeIcon(largeIcon)
                .setContentTitle(m.from?.display ?: "(sem remetente)")
                .setContentText(m.subject.ifBlank { "(sem assunto)" })
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(m.subject.ifBlank { "(sem assunto)" })
                        .setSummaryText(account)
                )
                .setSubText(account)
                .setWhen(m.date?.time ?: System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setGroup(group)
                .setAutoCancel(true)
                .setVisibility(visibility)
                .setPublicVersion(publicNotification(ctx, account, 1))
                .setContentIntent(openIntent(ctx, account, folder, m.uid, notifId))
                .addAction(
                    0,
                    "Marcar como lida",
                    actionIntent(ctx, NotificationActionReceiver.READ, account, folder, m.uid, notifId)
                )
                .addAction(
                    0,
                    "Excluir",
                    actionIntent(ctx, NotificationActionReceiver.DELETE, account, folder, m.uid, notifId)
                )
                .build()
            // A failure to post is swallowed, and the loop continues with the next message.
            runCatching { nm.notify(notifId, notif) }
        }

        // Notificação resumo do grupo (lista "InboxStyle").
        val inbox = NotificationCompat.InboxStyle().setSummaryText(account)
        // The summary lists up to six lines while only five get their own notification. With 8
        // messages, 5 are posted singly, the summary shows 6 lines and its title reads "8 e-mails
        // novos".
        messages.take(6).forEach { m ->
            inbox.addLine("${m.from?.display ?: "?"}  ${m.subject}")
        }
        val summary = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pombo)
            .setColor(BLUE)
            .setLargeIcon(largeIcon)
            .setContentTitle(
                if (messages.size == 1) "1 e-mail novo" else "${messages.size} e-mails novos"
            )
            .setContentText(account)
            .setStyle(inbox)
            .setGroup(group)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setVisibility(visibility)
            .setPublicVersion(publicNotification(ctx, account, messages.size))
            .setContentIntent(openIntent(ctx, account, null, null, accountId(account)))
            .build()
        // The summary ID depends on the account alone, so calls for different folders of one
        // account replace the same summary.
        runCatching { nm.notify(accountId(account), summary) }
    }

    // Versão pública mostrada na tela de bloqueio.
    private fun publicNotification(ctx: Context, account: String, n: Int): Notification =
        NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pombo)
            .setColor(BLUE)
            .setContentTitle(if (n == 1) "Novo e-mail" else "$n novos e-mails")
            .setContentText(account)
            .build()

    /** Remove a notificação de uma mensagem. */
    fun cancel(ctx: Context, id: Int) {
        // id must be the value used when posting, such as the notifId extra placed on action
        // intents.
        NotificationManagerCompat.from(ctx).cancel(id)
    }

    /** Remove todas as notificações de uma conta. */
    fun clearAccount(ctx: Context, account: String) {
        // activeNotifications holds only this app's posted notifications. Matching on the group
        // string built by show removes both the message notifications and the summary.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val group = "conta:$account"
        nm.activeNotifications
            .filter { sbn -> sbn.notification.group == group }
            .forEach { nm.cancel(it.id) }
    }
}
