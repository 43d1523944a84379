package br.com.weltedex.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.weltedex.data.AccountStore
import br.com.weltedex.mail.MailClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Trata os botões da notificação (marcar como lida e excluir). A notificação só guarda a
 * referência (conta+pasta+uid), então a ação abre uma conexão nova com o servidor.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val accountEmail = intent.getStringExtra(Notifier.EXTRA_ACCOUNT) ?: return
        val folder = intent.getStringExtra(Notifier.EXTRA_FOLDER) ?: return
        val uid = intent.getLongExtra(Notifier.EXTRA_UID, -1L)
        // getLongExtra yields -1 when the extra is missing, and non-positive uids are ignored.
        if (uid <= 0L) return

        // Some a notificação já, antes da rede.
        val notifId = intent.getIntExtra(EXTRA_NOTIF, 0)
        // The notification is removed even if the server action later fails, so a failed action
        // leaves no notification behind.
        Notifier.cancel(ctx, notifId)

        // goAsync keeps the broadcast alive after onReceive returns. finish runs in the outer
        // finally, including when the account is no longer found.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val account = AccountStore(ctx).all()
                    .firstOrNull { it.email == accountEmail }
                    ?: return@launch
                val client = MailClient(account.email, account.name, account.config, account.password)
                try {
                    // An unknown action opens and closes the connection without changing anything.
                    when (intent.action) {
                        READ -> client.setSeen(folder, uid, true)
                        DELETE -> {
                            client.folders() // carrega as pastas da conexão nova antes de excluir
                            client.delete(folder, uid)
                        }
                    }
                } finally {
                    client.close()
                }
            } catch (_: Exception) {
                // Falhas de conexão são ignoradas; a ação simplesmente não é aplicada.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val READ = "br.com.weltedex.MARCAR_LIDA"
        const val DELETE = "br.com.weltedex.EXCLUIR"
        const val EXTRA_NOTIF = "pombo_notif"
    }
}
