/*
 * Collects a display name, e-mail address and password, plus optional IMAP and SMTP server
 * settings, and turns them into an Account handed to the view model. Pressing Continuar runs
 * submit, which validates the input and fills both server forms by discovery unless manual
 * settings are present. It then builds a MailConfig and calls vm.saveAccount inside a coroutine
 * tied to the composition. The status text, its error flag and the busy flag are shared between
 * submit and the layout, so the message line, spinner and button follow each step. providerHint
 * picks an advice line, and ServerFieldset draws the fields of one ServerForm.
 */
package br.com.weltedex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.weltedex.data.Account
import br.com.weltedex.mail.AutoConfig
import br.com.weltedex.mail.MailConfig
import br.com.weltedex.mail.Security
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SetupScreen(vm: MailViewModel) {
    // Name, address, password and the manual toggle use rememberSaveable, so they survive activity
    // recreation such as rotation; the password visibility, both server forms and the status
    // fields use remember and are kept only across recompositions.
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }
    val manual = rememberSaveable { mutableStateOf(false) }
    // Defaults are IMAP on 993 with SSL and SMTP on 587 with STARTTLS, until discovery or manual
    // edits replace them.
    val imap = remember { ServerForm(port = 993, security = Security.SSL) }
    val smtp = remember { ServerForm(port = 587, security = Security.STARTTLS) }
    var status by remember { mutableStateOf<String?>(null) }
    var statusError by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Adding mode needs both the view model's flag and at least one stored account, so first-time
    // setup never shows Cancelar or intercepts Back.
    val addingMode = vm.addingAccount && vm.accounts.isNotEmpty()

    // Back is consumed only in adding mode, where it leaves through cancelAddAccount; otherwise
    // the default back handling applies.
    BackHandler(enabled = addingMode) { vm.cancelAddAccount() }

    fun submit() {
        val e = email.value.trim().lowercase()
        // Set before the checks so any early-return message is drawn in the danger colour; it is
        // cleared only after every check has passed.
        statusError = true
        if (!AutoConfig.isValidEmail(e)) { status = "E-mail inválido"; return }
        if (password.value.isEmpty()) { status = "Informe a senha"; return }
        // Duplicates are rejected only in adding mode, and the comparison is exact, so it relies
        // on the normalised address.
        if (addingMode && vm.accounts.any { it.email == e }) {
            status = "Esta conta já foi adicionada"; return
        }
        // busy disables Continuar and shows the spinner until the finally block resets it, so
        // another submission cannot start while this one runs.
        busy = true; statusError = false
        scope.launch {
            try {
                // Descobre servidores so se ainda nao ha preenchimento manual.
                // When discovery runs it overwrites both forms, so SMTP values typed while the
                // IMAP host is blank are replaced.
                if (!manual.value || imap.host.isBlank()) {
                    status = "Procurando a configuração do seu provedor…"
                    // Discovery runs on the IO dispatcher to keep network work off the main
                    // thread; its result is written into the forms back on the composition scope.
                    val found = withContext(Dispatchers.IO) { SubmitDiscovery(e)() }
                    imap.set(found.imap); smtp.set(found.smtp)
                }
                // The SMTP login falls back to the IMAP user, and to the address itself when that
                // is blank, because the SMTP fieldset has no user field.
                val config = MailConfig(
                    imap = imap.toConfig(e),
                    smtp = smtp.toConfig(imap.user.ifBlank { e })
                )
                status = "Conectando a ${config.imap.host} com segurança…"
                // The account carries the trimmed display name and the password as typed; an
                // exception from here or from discovery lands in the catch below.
                vm.saveAccount(Account(e, name.value.trim(), config, password.value))
            } catch (ex: Exception) {
                // A failure opens the manual section so server values can be corrected, and the
                // next submit skips discovery as long as the IMAP host is filled.
                statusError = true
                manual.value = true
                status = (ex.message ?: "Não foi possível entrar") +
                    ". Confira a senha e a configuração manual abaixo."
            } finally {
                // Runs on success and failure alike, re-enabling Continuar and hiding the spinner.
                busy = false
            }
        }
    }

    // The whole screen scrolls and is padded for the system bars and the keyboard, so the card
    // stays reachable when the IME covers part of it.
    Box(
        Modifier
            .fillMaxSize()
            .background(P.bg)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        val shape = RoundedCornerShape(12.dp)
        // The card is capped at 520 dp wide, and the shadow is applied before clip so the rounded
        // clip does not cut it off.
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .shadow(12.dp, shape, ambientColor = P.text.copy(alpha = 0.12f))
                .clip(shape)
                .background(P.pane)
                .border(1.dp, P.border, shape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppLogo(32.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    if (addingMode) "Adicionar outra conta de e-mail"
                    else "Configure sua conta de e-mail",
                    color = P.text, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }

            Labeled("Seu nome completo") {
                PomboInput(
                    name.value, { name.value = it }, Modifier.fillMaxWidth(),
                    placeholder = "Ana Souza",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
                )
            }
            Labeled("Endereço de e-mail") {
                PomboInput(
                    email.value, { email.value = it }, Modifier.fillMaxWidth(),
                    placeholder = "ana@empresa.com.br",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
            }
            Labeled("Senha") {
                // The password is masked unless the trailing toggle has flipped showPass.
                PomboInput(
                    password.value, { password.value = it }, Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation =
                        if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { PasswordToggle(showPass).Content() }
                )
            }
            // Recomputed on every recomposition from the typed address and the current IMAP host,
            // so it changes after discovery fills the host.
            Hint(providerHint(email.value, imap.host))

            // Clicking flips the manual section; the arrow shows whether it is open.
            Text(
                (if (manual.value) "▾ " else "▸ ") + "Configuração manual",
                Modifier
                    .clip(Radius)
                    .clickable { manual.value = !manual.value }
                    .padding(vertical = 2.dp),
                color = P.accent
            )
            // Only the IMAP fieldset shows a user field; submit derives the SMTP login from it.
            if (manual.value) {
                ServerFieldset("Recebimento (IMAP)", imap, withUser = true)
                ServerFieldset("Envio (SMTP)", smtp, withUser = false)
            }

            // Nothing is shown until the first submit sets a status; the colour follows
            // statusError.
            status?.let { Text(it, color = if (statusError) P.danger else P.muted) }

            Row(
                Modifier.fillMaxWidth(),
                Arrangement.End,
                Alignment.CenterVertically
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp).padding(end = 4.dp),
                        color = P.accent, strokeWidth = 2.dp
                    )
                }
                Spacer(Modifier.width(8.dp))
                if (addingMode) {
                    Text(
                        "Cancelar",
                        Modifier
                            .clip(Radius)
                            .clickable { vm.cancelAddAccount() }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = P.accent
                    )
                }
                // Routed through submit, which validates before any network work starts.
                PrimaryButton("Continuar", onClick = { submit() }, enabled = !busy)
            }
            Hint(
                "Sua senha fica só neste aparelho, criptografada pelo Android Keystore. " +
                "O WelteDex conecta direto ao seu provedor, sempre com SSL/TLS ou STARTTLS " +
                "e certificado verificado. Para descobrir os servidores, só o domínio do e-mail " +
                "é consultado no banco público da Mozilla."
            )
        }
    }
}

private fun providerHint(email: String, imapHost: String): String {
    // An address without '@' gives an empty domain, so only the IMAP host can select a provider,
    // e.g. "ana" with host "imap.gmail.com" gives the Gmail hint.
    val domain = email.substringAfter('@', "").lowercase()
    val ih = imapHost.lowercase()
    // First match wins, so the Gmail test runs before the Microsoft one; the Yahoo and iCloud
    // branch looks only at the domain, so any other domain falls to the generic text.
    return when {
        domain in setOf("gmail.com", "googlemail.com") || ih.endsWith("gmail.com") ->
            "Gmail e Google Workspace: use uma senha de app (Conta Google › Segurança › " +
            "Verificação em duas etapas › Senhas de app)."
        // Matches by domain, or by "office365" or "outlook" anywhere in the host, e.g.
        // "outlook.office365.com".
        domain in setOf("outlook.com", "hotmail.com", "live.com", "msn.com") ||
            ih.contains("office365") || ih.contains("outlook") ->
            "Microsoft: contas que exigem login moderno (OAuth), como a maioria do " +
            "Microsoft 365 corporativo, ainda não funcionam nesta versão."
        domain in setOf("yahoo.com", "yahoo.com.br", "icloud.com", "me.com") ->
            "Este provedor exige uma senha de app gerada nas configurações de segurança da conta."
        else ->
            "Gmail e Google Workspace: use uma senha de app. Os servidores são descobertos automaticamente."
    }
}

@Composable
private fun ServerFieldset(title: String, form: ServerForm, withUser: Boolean) {
    Fieldset(title) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modifier.weight comes from the Row scope, so the host field takes the width left
            // after the fixed 90 dp port field.
            Labeled("Servidor", Modifier.weight(1f)) { with(ServerHostField(form)) { Content() } }
            Labeled("Porta", Modifier.width(90.dp)) { with(ServerPortField(form)) { Content() } }
        }
        Labeled("Segurança") { with(ServerSecurityField(form)) { Content() } }
        if (withUser) Labeled("Usuário") { with(ServerUserField(form)) { Content() } }
    }
}
