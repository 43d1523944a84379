/*
 * Builds the settings screen as one scrolling column of fieldsets, capped in width and centred,
 * and draws nothing when `vm.account` is null. The checkboxes and selects shown here read from
 * `vm.settings` and write back through `vm.updateSettings` with a copy that changes one field.
 * Removing the account goes through a confirmation dialog kept in local state. When `vm.logout()`
 * returns true, the calendar links in `cal` are forgotten too. The signature and notification
 * sections are split into private composables that own their launchers, editor state and debounced
 * saving.
 */
package br.com.weltedex.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.weltedex.calendar.CalendarModel
import br.com.weltedex.data.SignatureMode
import br.com.weltedex.mail.HtmlTools
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig
import br.com.weltedex.notify.Notifier
import kotlinx.coroutines.delay

@Composable
fun SettingsSpace(vm: MailViewModel, cal: CalendarModel) {
    val s = vm.settings
    // With no selected account the function returns before emitting anything, so neither the
    // fieldsets nor the removal dialog appear.
    val a = vm.account ?: return
    // Keyed on the account's name, so the text state is recreated when that name changes, for
    // example after switching accounts, instead of keeping the old text.
    val name = remember(a.name) { mutableStateOf(a.name) }
    // A plain `remember`, so a pending confirmation is lost if the activity is recreated, which
    // only closes the dialog.
    var confirmLogout by remember { mutableStateOf(false) }

    Box(
        Modifier.fillMaxSize().background(P.pane).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 720dp cap, together with the parent's `TopCenter` alignment, keeps the form as a
        // centred column on wide screens.
        Column(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(16.dp, 24.dp, 16.dp, 48.dp),
        ) {
            Text("Configurações", color = P.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))

            Fieldset("Contas de e-mail") {
                Hint("Só os e-mails da conta selecionada aparecem. Troque também pelo topo da lista de pastas.")
                for (acc in vm.accounts) {
                    // The selected account is recognised by comparing e-mail addresses, which
                    // drives the highlight, the icon, the weight and the hint in the row.
                    val cur = acc.email == a.email
                    Row(
                        Modifier.fillMaxWidth().clip(Radius)
                            .background(if (cur) P.accentSoft else Color.Transparent)
                            .clickable { vm.switchAccount(acc.email) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PIcon(if (cur) PI.check else PI.mail, null, tint = if (cur) P.accent else P.muted)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(acc.email, color = P.text, fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal)
                            Hint(if (cur) "Selecionada" else "Tocar para usar esta conta")
                        }
                    }
                }
                BorderButton("Adicionar conta…", onClick = SettingsSpaceAddAccount(vm))
            }

            Fieldset("Conta selecionada: ${a.email}") {
                Labeled("Seu nome") {
                    // Every keystroke saves the name and updates the local copy.
                    SettingsSpaceNameInput(name, vm)
                }
                Labeled("E-mail") {
                    Text(a.email, color = P.text)
                }
                CheckRow("Salvar cópia das mensagens enviadas na pasta Enviados", s.saveSent) {
                    // Reads `vm.settings` when the box is tapped rather than the captured `s`, so
                    // the copy starts from the newest settings and does not undo a change made
                    // since this composition.
                    vm.updateSettings(vm.settings.copy(saveSent = it))
                }
                Hint("Recebimento: ${server(a.config.imap)} · Envio: ${server(a.config.smtp)}")
                Text("Remover esta conta do aparelho", color = P.danger, modifier = Modifier.clip(Radius).border(1.dp, P.border, Radius).clickable { confirmLogout = true }.padding(horizontal = 12.dp, vertical = 8.dp))
            }

            Fieldset("Assinatura") { SignatureSettings(vm) }

            Fieldset("Notificações") { NotificationSettings(vm) }

            Fieldset("Contatos") {
                CheckRow("Guardar nos contatos quem recebe as mensagens que eu envio (\"Coletados\")", s.collectSent) {
                    vm.updateSettings(vm.settings.copy(collectSent = it))
                }
                Hint("Os contatos ficam só neste aparelho, criptografados. Para importar ou exportar (.vcf/.csv), use a aba Contatos.")
            }

            Fieldset("Agendas") {
                Hint("Agendas do Google que estão no aparelho aparecem sozinhas na aba Agenda. Aqui você adiciona outras por link ICS/webcal ou pelo ID de uma agenda pública do Google.")
                CalendarLinksSettings(cal)
            }

            Fieldset("Aparência") {
                Labeled("Tema") { SettingsSpaceThemeSelect(s, vm) }
                Labeled("Ícones das pastas") { SettingsSpaceColorIconsSelect(s, vm) }
                CheckRow("Agrupar mensagens em conversas (respostas dentro da mensagem original)", s.threads) {
                    // Threading changes how the list is built, so the messages are reloaded right
                    // after the setting is saved.
                    vm.updateSettings(vm.settings.copy(threads = it)); vm.reload()
                }
                Labeled("Layout (tablet)") { SettingsSpaceLayoutSelect(s, vm) }
            }

            Fieldset("Privacidade") {
                CheckRow("Permitir conteúdo remoto em todas as mensagens", s.remoteAll) {
                    vm.updateSettings(vm.settings.copy(remoteAll = it))
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Hint("${vm.remoteAllowCount} remetente(s) com conteúdo remoto sempre permitido.", Modifier.weight(1f))
                    // The clear button appears only when at least one sender has remote content
                    // allowed.
                    if (vm.remoteAllowCount > 0) BorderButton("Limpar exceções", onClick = SettingsSpaceClearRemoteAllow(vm))
                }
                Hint("A senha fica criptografada só neste aparelho (Android Keystore) e o app conecta direto ao seu provedor, sempre com criptografia. Sem servidor intermediário, sem rastreadores.")
            }

            Fieldset("Sobre e atualizações") { UpdateSection(vm) }
        }
    }

    // The dialog sits outside the scrolling Box, so it draws over the whole screen instead of
    // inside the column.
    if (confirmLogout) {
        // Confirming closes the dialog first. `cal.forgetLinks()` runs only when `vm.logout()`
        // reports true, so a failed logout keeps the calendar links.
        AlertDialog(containerColor = P.pane, onDismissRequest = { confirmLogout = false },
            title = { Text("Remover ${a.email}?", color = P.text) },
            text = { Text("A conta sai da lista deste aparelho.", color = P.muted) },
            confirmButton = { TextButton({ confirmLogout = false; if (vm.logout()) cal.forgetLinks() }) { Text("Remover da lista", color = P.danger) } },
            dismissButton = { TextButton({ confirmLogout = false }) { Text("Cancelar", color = P.muted) } })
    }
}

/**
 * Any security value other than `SSL` is labelled STARTTLS. For example, host h on port 993 with
 * `SSL` gives "h:993 (SSL/TLS)", and the same host on port 587 with another mode gives "h:587
 * (STARTTLS)".
 */
private fun server(s: ServerConfig) = "${s.host}:${s.port} (${if (s.security == Security.SSL) "SSL/TLS" else "STARTTLS"})"

/** Assinatura do próprio e-mail: escrever aqui (editor formatado c/ imagens)
 *  ou usar um arquivo .html da empresa. Salva sozinha, com atraso, depois de
 *  parar de escrever. */
@Composable
private fun SignatureSettings(vm: MailViewModel) {
    val s = vm.settings
    val context = LocalContext.current
    val modes = listOf(
        SignatureMode.EDITOR to "Criar no editor (texto formatado e imagens)",
        SignatureMode.HTML_FILE to "Usar um arquivo HTML",
    )
    // Picking a mode only saves `signatureMode`. The recomposition that follows switches between
    // the two branches below, and each branch keeps its own remembered state.
    Select(s.signatureMode, modes, { vm.updateSettings(vm.settings.copy(signatureMode = it)) },
        Modifier.widthIn(max = 480.dp).fillMaxWidth())

    when (s.signatureMode) {
        SignatureMode.HTML_FILE -> {
            // Several documents can be picked at once, so an .html file and its separate image
            // files can be chosen together. A cancelled picker returns an empty list, which is
            // ignored.
            val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
                if (it.isNotEmpty()) vm.importSignatureFile(it)
            }
            // Recomputed only when the file name or `vm.message` changes. A null preview means no
            // file is in use, and that drives the button label, the Remove link and the help text.
            val preview = remember(s.signatureFileName, vm.message) { vm.signatureFilePreview() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BorderButton(if (preview == null) "Escolher arquivo .html…" else "Trocar arquivo…",
                    onClick = { pickFile.launch(arrayOf(
                        "text/html", "application/xhtml+xml", "text/plain",
                        "application/octet-stream", "image/*",
                    )) })
                if (preview != null) {
                    Text("Remover", color = P.danger,
                        modifier = Modifier.clip(Radius).clickable { vm.removeSignatureFile() }.padding(8.dp))
                }
            }
            if (preview != null) {
                Hint("Arquivo: ${s.signatureFileName}. Prévia:")
                // The fixed 220dp box bounds the preview, so a tall signature cannot stretch the
                // settings page.
                Box(Modifier.fillMaxWidth().height(220.dp).clip(Radius).border(1.dp, P.border, Radius)) {
                    HtmlView(preview, false)
                }
            } else {
                Hint("Escolha o arquivo .html da assinatura (por exemplo, a assinatura padrão da empresa). " +
                    "Se as imagens estiverem em arquivos separados (como a pasta \"Assinatura_files\" do Outlook), " +
                    "marque o .html e as imagens juntos. " +
                    "Imagens com link da internet são baixadas uma vez e passam a ir dentro do e-mail. " +
                    "Scripts e formulários são removidos por segurança.")
            }
        }
        SignatureMode.EDITOR -> {
            // Computed once, when the editor branch first composes. It uses `signatureHtml` when
            // that is not blank. Otherwise an older plain signature is escaped and its newlines
            // become `<br>`, so "Ana\nVendas" gives "Ana<br>Vendas". An empty plain signature
            // gives an empty string.
            val initial = remember { s.signatureHtml.ifBlank { s.signature.takeIf { it.isNotBlank() }?.let(HtmlTools::escape)?.replace("\n", "<br>") ?: "" } }
            val editor = rememberRichEditor("assinatura", initial)
            // Salva o HTML meio segundo depois da última mudança no editor.
            LaunchedEffect(editor.version) {
                // Version 0 is skipped, so opening the editor does not save anything. Each new
                // version restarts the effect and cancels the pending delay, so only the last
                // change in a burst is saved. Saving also clears the plain `signature`, so only
                // the HTML form remains.
                if (editor.version > 0) {
                    delay(500)
                    vm.updateSettings(vm.settings.copy(signature = "", signatureHtml = editor.html()))
                }
            }
            Column(Modifier.fillMaxWidth().clip(Radius).border(1.dp, P.border, Radius)) {
                // Messages from the toolbar are shown through `vm.message`, the same channel the
                // rest of the screen uses.
                RichToolbar(editor, Modifier.fillMaxWidth().background(P.side), onMessage = { vm.message = it })
                Divider()
                RichEditorField(editor, hint = "Ana Souza\nGerente comercial · (11) 99999-0000",
                    minLines = 4, modifier = Modifier.fillMaxWidth().height(200.dp))
            }
            Hint("Use a barra para negrito, cores, links e imagens (logo, por exemplo). " +
                "As imagens vão dentro do e-mail, sem depender de internet.")
        }
    }
}

@Composable
private fun NotificationSettings(vm: MailViewModel) {
    val s = vm.settings
    val ctx = LocalContext.current
    // The result callback only handles a refusal, which it turns into a message explaining where
    // to allow notifications. A grant needs no action.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) vm.message = "Sem permissão, o Android não mostra as notificações. Libere em Configurações do Android › Apps › WelteDex."
    }
    // The setting is saved before any permission request, so notifications stay switched on even
    // if the request is then refused.
    CheckRow("Avisar quando chegar e-mail novo", s.notify) {
        vm.updateSettings(vm.settings.copy(notify = it))
        // Pede a permissão logo ao ligar os avisos (Android 13+).
        if (it && Build.VERSION.SDK_INT >= 33 && !Notifier.canNotify(ctx)) {
            // The request runs only when turning notifications on, on API 33 or newer, and only
            // while `Notifier.canNotify` reports false.
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The interval, lock-screen option and permission warning are shown only while notifications
    // are on.
    if (s.notify) {
        Labeled("Verificar a cada") {
            // Values are in minutes, so the 60 and 180 options are labelled in hours.
            Select(s.notifyMinutes, listOf(15 to "15 minutos", 30 to "30 minutos", 60 to "1 hora", 180 to "3 horas"),
                { vm.updateSettings(vm.settings.copy(notifyMinutes = it)) },
                Modifier.widthIn(max = 480.dp).fillMaxWidth())
        }
        CheckRow("Mostrar remetente e assunto na tela de bloqueio", s.notifyLockScreen) {
            vm.updateSettings(vm.settings.copy(notifyLockScreen = it))
        }
        // Checked again on each recomposition, so the warning disappears once notifications are
        // allowed and the screen recomposes.
        if (!Notifier.canNotify(ctx)) {
            Hint("As notificações do WelteDex estão bloqueadas no Android.", color = P.danger)
            // Before API 33 there is no runtime permission to request, so the button opens this
            // app's notification settings screen, named by `EXTRA_APP_PACKAGE`.
            BorderButton("Permitir notificações", onClick = {
                if (Build.VERSION.SDK_INT >= 33) ask.launch(Manifest.permission.POST_NOTIFICATIONS)
                else ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
            })
        }
        Hint("O Android verifica a Entrada de todas as contas, mesmo com o app fechado, no máximo a cada 15 minutos. " +
            "Em alguns celulares (Samsung, Xiaomi) a economia de bateria pode atrasar os avisos: " +
            "se acontecer, deixe o WelteDex como \"Sem restrições\" em Configurações do Android › Apps › WelteDex › Bateria.")
    }
}
