/*
 * Shows the app's self-update flow in Compose and hands the downloaded APK to Android's package
 * installer. Everything shown depends on MailViewModel's update state: UpdateSection renders it as
 * an inline settings card, and UpdatePrompt renders it as a dialog that only appears while
 * vm.updatePrompt is true. Both ask the view model to check and download, and both call installApk
 * with the File held by the Ready state. installApk reports problems by setting vm.message rather
 * than throwing.
 */
package br.com.weltedex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import br.com.weltedex.BuildConfig
import java.io.File

/** Hands a downloaded APK to the system installer.
 *
 *  If this app may not install unknown apps yet, the user is sent to the matching settings screen
 *  with a message to tap install again, and nothing else happens. */
internal fun installApk(ctx: Context, apk: File, vm: MailViewModel) {
    // Checks whether the user has granted this app permission to request package installs; until
    // then the installer intent is not sent.
    if (!ctx.packageManager.canRequestPackageInstalls()) {
        vm.message = "Permita \"Instalar apps desconhecidos\" para o WelteDex e toque em Instalar de novo"
        // runCatching discards any failure to open the settings screen, so the message set above
        // is the only feedback.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Nothing is installed on this path; the next tap on install calls this function again and
        // repeats the permission check.
        return
    }
    // Content URI under the app's `${packageName}.files` FileProvider authority.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
    val viewing = Intent(Intent.ACTION_VIEW).apply {
        // The package-archive MIME type routes the VIEW intent to the system installer.
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open this app's content URI. NEW_TASK lets the start
        // work even when ctx is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Only ActivityNotFoundException is caught, and it is turned into a user message.
    try {
        ctx.startActivity(viewing)
    } catch (e: ActivityNotFoundException) {
        vm.message = "Não foi possível abrir o instalador do Android"
    }
}

/** Update card in the settings: manual check, download and install, and the daily auto-check switch. */
@Composable
internal fun UpdateSection(vm: MailViewModel) {
    // Captured during composition so click lambdas can later pass it to installApk.
    val ctx = LocalContext.current
    Text("WelteDex ${BuildConfig.VERSION_NAME}", color = P.text, fontWeight = FontWeight.SemiBold)
    // Each state has its own text and action. Idle, UpToDate and Failed all restart with
    // checkUpdates; the smart cast gives each branch access to info, percent, apk or error.
    when (val s = vm.update) {
        MailViewModel.UpdateState.Idle -> BorderButton("Verificar atualizações", { vm.checkUpdates() })
        MailViewModel.UpdateState.Checking -> Hint("Verificando…")
        MailViewModel.UpdateState.UpToDate -> {
            Hint("Você já está com a versão mais recente.")
            BorderButton("Verificar de novo", { vm.checkUpdates() })
        }
        is MailViewModel.UpdateState.Available -> {
            Text("Versão ${s.info.versionName} disponível", color = P.accent, fontWeight = FontWeight.SemiBold)
            if (s.info.notes.isNotBlank()) Text(s.info.notes, color = P.text)
            PrimaryButton("Baixar e instalar", vm::downloadUpdate, icon = PI.download)
        }
        is MailViewModel.UpdateState.Downloading -> {
            Hint("Baixando a versão ${s.info.versionName}… ${s.percent}%")
            // percent / 100f maps the 0–100 value onto the indicator's 0–1 range, so 45 becomes
            // 0.45.
            LinearProgressIndicator(
                progress = { s.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = P.accent,
                trackColor = P.hover,
            )
        }
        is MailViewModel.UpdateState.Ready -> {
            Hint("Versão ${s.info.versionName} baixada e conferida. O Android vai pedir para você confirmar.")
            PrimaryButton("Instalar agora", { installApk(ctx, s.apk, vm) }, icon = PI.download)
        }
        is MailViewModel.UpdateState.Failed -> {
            Hint("Não foi possível atualizar: ${s.error}", color = P.danger)
            BorderButton("Tentar de novo", { vm.checkUpdates() })
        }
    }
    // Sends a copy of the settings with only autoUpdate changed.
    CheckRow(
        "Verificar sozinho uma vez por dia",
        vm.settings.autoUpdate,
        { vm.updateSettings(vm.settings.copy(autoUpdate = it)) },
    )
    Hint(
        "A verificação só consulta o repositório público de versões do WelteDex no GitHub; " +
            "nenhum dado seu é enviado. O Android só instala a versão nova se ela tiver a mesma assinatura do app instalado.",
    )
}

/** The optional update dialog: the confirm button downloads, and once the file is ready it installs,
 *  which is where the Android confirmation appears. No confirm button is shown while downloading;
 *  the dismiss button is always there. */
@Composable
internal fun UpdatePrompt(vm: MailViewModel) {
    val ctx = LocalContext.current
    // A single read of the state drives the body and both buttons for this composition.
    val s = vm.update
    if (!vm.updatePrompt) return
    // Only Available, Downloading and Ready carry info. Any other state, such as Failed, clears
    // updatePrompt and returns, so the dialog stays closed until something sets the flag again.
    val info = when (s) {
        is MailViewModel.UpdateState.Available -> s.info
        is MailViewModel.UpdateState.Downloading -> s.info
        is MailViewModel.UpdateState.Ready -> s.info
        else -> { vm.updatePrompt = false; return }
    }
    AlertDialog(
        onDismissRequest = { vm.updatePrompt = false },
        title = { Text("WelteDex ${info.versionName} disponível", color = P.text) },
        text = {
            Column(
                Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (info.notes.isNotBlank()) Text(info.notes, color = P.text)
                // After the Downloading and Ready cases, else can only be Available, so it shows
                // the current version alongside the offer.
                when (s) {
                    is MailViewModel.UpdateState.Downloading -> {
                        Hint("Baixando… ${s.percent}%")
                        LinearProgressIndicator(
                            progress = { s.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = P.accent,
                            trackColor = P.hover,
                        )
                    }
                    is MailViewModel.UpdateState.Ready ->
                        Hint("Baixada e conferida. O Android vai pedir para você confirmar.")
                    else -> Hint("Você está com a ${BuildConfig.VERSION_NAME}. Suas contas e configurações continuam.")
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Downloading yields Unit, which leaves the Row empty. Else is Available here,
                // which offers the download.
                when (s) {
                    is MailViewModel.UpdateState.Ready ->
                        TextButton(onClick = { installApk(ctx, s.apk, vm) }) { Text("Instalar") }
                    is MailViewModel.UpdateState.Downloading -> Unit
                    else -> TextButton(onClick = vm::downloadUpdate) { Text("Baixar") }
                }
            }
        },
        dismissButton = { TextButton(onClick = { vm.updatePrompt = false }) { Text("Não agora") } },
        containerColor = P.pane,
    )
}
