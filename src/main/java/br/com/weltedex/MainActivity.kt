package br.com.weltedex

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

import br.com.weltedex.calendar.CalendarModel
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.notify.MailCheckWorker
import br.com.weltedex.notify.Notifier
import br.com.weltedex.ui.MailViewModel
import br.com.weltedex.ui.PomboApp
import br.com.weltedex.ui.PomboTheme

/** Início do app: os dois view models, a tela, o toque de uma notificação e a verificação em segundo plano. */
class MainActivity : ComponentActivity() {
    private val vm: MailViewModel by viewModels()
    private val cal: CalendarModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PomboTheme(vm.settings.theme) { PomboApp(vm, cal) } }
        if (savedInstanceState == null) {
            openFrom(intent)
            MailCheckWorker.schedule(this)
        }
        // Pede a permissão de notificação uma única vez.
        val prefs = PrefsStore(this)
        if (Build.VERSION.SDK_INT >= 33 && !prefs.askedNotifications) {
            prefs.askedNotifications = true
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    private fun openFrom(intent: Intent?) {
        val account = intent?.getStringExtra(Notifier.EXTRA_ACCOUNT) ?: return
        val uid = if (intent.hasExtra(Notifier.EXTRA_UID)) intent.getLongExtra(Notifier.EXTRA_UID, 0) else null
        vm.openFromNotification(account, intent.getStringExtra(Notifier.EXTRA_FOLDER), uid)
    }
}
