package br.com.weltedex.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.weltedex.BuildConfig
import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactStore
import br.com.weltedex.contacts.mergeContacts
import br.com.weltedex.data.Account
import br.com.weltedex.data.AccountStore
import br.com.weltedex.data.PrefsStore
import br.com.weltedex.data.Settings
import br.com.weltedex.data.SignatureMode
import br.com.weltedex.mail.AttachmentInfo
import br.com.weltedex.mail.AutoConfig
import br.com.weltedex.mail.Conversation
import br.com.weltedex.mail.Filter
import br.com.weltedex.mail.HtmlTools
import br.com.weltedex.mail.MailClient
import br.com.weltedex.mail.MailFolder
import br.com.weltedex.mail.MessageDetail
import br.com.weltedex.mail.MessageSummary
import br.com.weltedex.mail.Person
import br.com.weltedex.mail.Role
import br.com.weltedex.mail.buildConversations
import br.com.weltedex.notify.MailCheckWorker
import br.com.weltedex.notify.Notifier
import br.com.weltedex.update.UpdateInfo
import jakarta.mail.Flags
import jakarta.mail.internet.InternetAddress
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Language pt, country BR, shared as a single instance.
 */
val PtBr: Locale = Locale("pt", "BR")

class MailViewModel(app: Application) : AndroidViewModel(app) {
    private val store = AccountStore(app)
    private val prefs = PrefsStore(app)
    private val attachDir = File(app.cacheDir, "anexos")
    private val contactStore = ContactStore(app)
    internal var client: MailClient? = null

    /** Contatos do aparelho (salvos e coletados dos envios). */
    var contacts by mutableStateOf(contactStore.load())
        private set
    var account by mutableStateOf<Account?>(null)
        private set
    var accounts by mutableStateOf<List<Account>>(emptyList())
        private set
    var addingAccount by mutableStateOf(false)
        private set
    var settings by mutableStateOf(prefs.load())
        private set
    var space by mutableStateOf(Space.MAIL)
    var folders by mutableStateOf<List<MailFolder>>(emptyList())
        private set
    /** O nome completo da pasta aberta (para exibir, ver folderName). */
    var folder by mutableStateOf("INBOX")
        private set
    val messages = mutableStateListOf<MessageSummary>()
    /** Mensagens da pasta Enviados ligadas às da pasta atual, para a thread continuar. */
    val related = mutableStateListOf<MessageSummary>()
    var total by mutableIntStateOf(0)
        internal set
    var nextBefore by mutableStateOf<Int?>(null)
        private set
    var query by mutableStateOf("")
        private set
    var filter by mutableStateOf(Filter.ALL)
        private set
    var listLoaded by mutableStateOf(false)
        private set

    /** Nº de operações em curso — loading fica ligado enquanto > 0. */
    private var running by mutableIntStateOf(0)
    val loading: Boolean get() = running > 0

    /** Chaves das conversas com as respostas expandidas. */
    var expanded by mutableStateOf(setOf<String>())
        private set

    /** Chaves da seleção múltipla (checkbox) — viva enquanto houver algum item marcado. */
    var checked by mutableStateOf(setOf<String>())
        private set
    fun toggleChecked(keys: Collection<String>) {
        // If every key is already checked, all of them are removed. Otherwise all are added, so a
        // partly checked conversation becomes fully checked. For example, 3 keys with 1 checked
        // leaves all 3 checked.
        checked = if (keys.all { it in checked }) checked - keys else checked + keys
    }
    fun clearChecked() { checked = emptySet() }
    /**
     * Selects only the open folder's list, not related.
     */
    fun checkAll() { checked = messages.map { it.key }.toSet() }

    /** O grupo efetivamente selecionado: a pasta atual e, quando o agrupamento está ligado, também as dos outros espaços. */
    private fun checkedMessages(): List<MessageSummary> {
        // related is included so replies living in Sent are acted on too. distinctBy ensures a
        // message present in both lists counts once.
        return (messages + related).filter { it.key in checked }.distinctBy { it.key }
    }

    enum class Bulk { READ, UNREAD, STAR, UNSTAR, ARCHIVE, JUNK, DELETE }

    /** Aplica a ação às marcadas em cada pasta delas — no servidor, não só na tela (e some da lista na hora). */
    fun bulk(action: Bulk, target: String? = null) {
        val picked = checkedMessages()
        if (picked.isEmpty()) return
        // Cada uma na pasta DELA: agrupar por pasta evita IMAP batendo uid de uma pasta em outra.
        val byFolder = picked.groupBy { it.folder.ifEmpty { folder } }
        val n = picked.size
        when (action) {
            Bulk.READ, Bulk.UNREAD, Bulk.STAR, Bulk.UNSTAR -> {
                val flag = if (action == Bulk.READ || action == Bulk.UNREAD) Flags.Flag.SEEN else Flags.Flag.FLAGGED
                val on = action == Bulk.READ || action == Bulk.STAR
                picked.forEach { m -> update(m.key) { if (flag == Flags.Flag.SEEN) it.copy(seen = on) else it.copy(flagged = on) } }
                clearChecked()
                launch {
                    // picked and byFolder were computed before clearChecked, so clearing the
                    // selection does not change what is sent to the server.
                    bulkSetFlag(byFolder, flag, this, on)
                }
            }
            // Mover/excluir somem da tela na hora e voltam se o servidor recusar.
            else -> {
                val keys = picked.map { it.key }.toSet()
                // Snapshots of both whole lists. On failure onError restores them wholesale, not
                // item by item.
                val backupM = messages.toList(); val backupR = related.toList()
                messages.removeAll { it.key in keys }
                related.removeAll { it.key in keys }
                if (selected in keys) closeReader()
                clearChecked()
                launch(onError = { messages.clear(); messages.addAll(backupM); related.clear(); related.addAll(backupR) }) {
                    bulkApply(byFolder, this, target, action, picked, n)
                }
            }
        }
    }

    /** "Mover para pasta" do bulk → o que o delete faz mover em vez de destruir. */
    fun bulkMove(target: String) = bulk(Bulk.DELETE, target)

    /** A pasta real de uma mensagem — em threads, as respostas moram em outras pastas. */
    private fun whereOf(m: MessageSummary) = m.folder.ifEmpty { folder }

    var selected by mutableStateOf<String?>(null)
        private set
    var detail by mutableStateOf<MessageDetail?>(null)
        private set
    var remoteOnce by mutableStateOf(false)
        private set
    var remoteAllowCount by mutableIntStateOf(store.remoteAllowCount())
        private set
    var draft by mutableStateOf<Draft?>(null)
        internal set
    var sending by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)

    var update by mutableStateOf<UpdateState>(UpdateState.Idle)
        internal set
    /** Atualização encontrada na checagem automática: a tela oferece instalar. */
    var updatePrompt by mutableStateOf(false)

    private var listJob: Job? = null
    private var detailJob: Job? = null

    /** Conversas da pasta atual mais as mensagens ligadas (quando o agrupamento está ligado). */
    val conversations by derivedStateOf {
        // Rebuilt whenever settings, messages, related or folder change, since all are snapshot
        // state.
        if (settings.threads) buildConversations(messages + related, folder) else messages.map { Conversation(it, emptyList()) }
    }

    init {
        // Anexos baixados em sessões anteriores: limpa ao abrir.
        attachDir.deleteRecursively()
        accounts = store.all()
        store.load()?.let(::start)
        // Uma atualização instalada deixa o APK baixado sem utilidade: limpeza ao abrir.
        File(app.cacheDir, "atualizacao").deleteRecursively()
        autoCheckUpdates()
    }

    /**
     * Order matters. The old client is closed before the new one is made, and lists, selection and
     * reader are cleared before the folder loads, so nothing from the previous account shows in
     * the new one. Settings are loaded per account.
     */
    private fun start(a: Account) {
        account = a
        store.setCurrent(a.email)
        settings = prefs.load(a.email)
        client?.close()
        client = MailClient(a.email, a.name, a.config, a.password)
        folders = emptyList()
        messages.clear()
        related.clear()
        checked = emptySet()
        expanded = emptySet()
        closeReader()
        refreshFolders()
        // An account change always starts in INBOX.
        openFolder("INBOX")
    }

    /** Valida a conexão, salva a conta e entra nela. */
    suspend fun saveAccount(account: Account) {
        val c = MailClient(account.email, account.name, account.config, account.password)
        // verify must succeed before anything is stored. If it throws, the exception reaches the
        // caller and the account is not saved.
        c.verify()
        c.close()
        store.save(account)
        accounts = store.all()
        addingAccount = false
        space = Space.MAIL
        start(account)
        MailCheckWorker.checkSoon(app)
    }

    fun addAccount() { addingAccount = true }

    fun cancelAddAccount() { addingAccount = false }

    fun switchAccount(email: String) {
        if (email == account?.email) return
        accounts.firstOrNull { it.email == email }?.let {
            space = Space.MAIL
            start(it)  // conta NOVA: começa na Entrada, não na pasta da anterior
        }
    }

    fun updateSettings(s: Settings) {
        val old = settings
        settings = s
        prefs.save(s, account?.email)
        // The notification worker is rescheduled only when its on/off flag or interval changed.
        if (old.notify != s.notify || old.notifyMinutes != s.notifyMinutes) MailCheckWorker.schedule(app)
    }

    /** Veio de uma notificação: entra na conta e, se houver, abre a mensagem na pasta dela. */
    fun openFromNotification(email: String, folder: String?, uid: Long?) {
        accounts.firstOrNull { it.email == email } ?: return
        space = Space.MAIL
        // switchAccount always lands in INBOX, so a notification from another folder still needs
        // the openFolder above.
        if (account?.email != email) switchAccount(email)
        if (folder != null && uid != null) {
            // openFolder runs before open because it calls closeReader, which would clear the
            // selection if the order were reversed.
            if (this.folder != folder) openFolder(folder)
            // A minimal summary with just the uid and folder is enough for open to fetch the full
            // detail from the server.
            open(MessageSummary(uid, null, emptyList(), "", null, false, false, false, folder))
        }
        Notifier.clearAccount(app, email)
    }

    // region atualização ---------------------------------------------------------

    /** Consulta se há versão nova. Manual (botão) mostra sempre o resultado; automática só avisa se houver algo novo. */
    fun checkUpdates(manual: Boolean = true) {
        // One check or download at a time. A call during either is ignored.
        if (update is UpdateState.Checking || update is UpdateState.Downloading) return
        update = UpdateState.Checking
        viewModelScope.launch {
            update = try {
                val info = withContext(Dispatchers.IO) { fetchUpdateInfo() }
                // The timestamp is written only after a successful check, so a failed automatic
                // check is retried at the next launch.
                prefs.lastUpdateCheck = System.currentTimeMillis()
                if (info.versionCode > BuildConfig.VERSION_CODE) {
                    if (!manual) updatePrompt = true
                    UpdateState.Available(info)
                } else UpdateState.UpToDate
            } catch (e: Exception) {
                // A failed automatic check stays silent and goes back to Idle. Only a manual check
                // shows the error.
                if (manual) UpdateState.Failed(e.message ?: "erro ao verificar") else UpdateState.Idle
            }
        }
    }

    /** Automática: uma vez por dia, e só se o usuário não desligou em Configurações. */
    private fun autoCheckUpdates() {
        // 86_400_000 ms is 24 hours since the last successful check.
        if (settings.autoUpdate && System.currentTimeMillis() - prefs.lastUpdateCheck > 86_400_000L) {
            checkUpdates(manual = false)
        }
    }

    fun downloadUpdate() {
        // Only acts from the Available state. Otherwise nothing happens.
        val info = (update as? UpdateState.Available)?.info ?: return
        update = UpdateState.Downloading(info, 0)
        viewModelScope.launch {
            update = try {
                val apk = withContext(Dispatchers.IO) { downloadApk(this@MailViewModel, info) }
                UpdateState.Ready(info, apk)
            } catch (e: Exception) {
                UpdateState.Failed(e.message ?: "erro ao baixar")
            }
        }
    }

    sealed interface UpdateState {
        data object Idle : UpdateState
        data object Checking : UpdateState
        data object UpToDate : UpdateState
        data class Available(val info: UpdateInfo) : UpdateState
        data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateState
        data class Ready(val info: UpdateInfo, val apk: File) : UpdateState
        data class Failed(val error: String) : UpdateState
    }

    // endregion

    /** Troca o nome exibido sem reiniciar a conta. */
    fun rename(name: String) {
        val a = account ?: return
        if (a.name == name) return
        val updated = a.copy(name = name)
        store.save(updated)
        account = updated
        accounts = store.all()
        // O client antigo usa o nome velho: recria com o novo.
        client?.close()
        client = MailClient(updated.email, updated.name, updated.config, updated.password)
    }

    /** Voltar: cancela a conta nova → limpa a seleção → fecha o leitor → volta ao e-mail; false deixa o sistema sair. */
    fun back(): Boolean {
        // With no saved accounts, back does not cancel the add screen, since there is nothing to
        // go back to.
        if (addingAccount && accounts.isNotEmpty()) { addingAccount = false; return true }
        return when {
            checked.isNotEmpty() -> { clearChecked(); true }
            selected != null -> { closeReader(); true }
            space != Space.MAIL -> { space = Space.MAIL; true }
            else -> false
        }
    }

    /**
     * Encerra a conta atual. `false` → havia outras: o app troca para a próxima na hora (e avisa qual).
     * `true` → era a última: a UI volta para a tela de acesso.
     */
    fun logout(): Boolean {
        // With no open account, true is reported only when no accounts remain.
        val a = account ?: return accounts.isEmpty()
        client?.close(); client = null
        store.remove(a.email)
        prefs.clearAccount(a.email)
        sigFile(a.email).delete()
        accounts = store.all()
        draft = null
        space = Space.MAIL
        val next = accounts.firstOrNull()
        if (next != null) {
            start(next)
            message = "Conta ${a.email} removida"
            return false
        }
        // Era a ÚLTIMA conta local: nada mais fica no aparelho.
        store.clearAll()
        prefs.clear()
        attachDir.deleteRecursively()
        contactStore.clear()
        contacts = emptyList()
        // O editor também guarda no aparelho (texto + imagens em cache): some junto.
        File(app.filesDir, "assinatura").deleteRecursively()
        EditorImages.dir(app).deleteRecursively()
        settings = Settings()
        account = null
        folders = emptyList()
        messages.clear(); related.clear(); detail = null; selected = null
        return true
    }

    fun refreshFolders() = launch { folders = client!!.folders() }

    /** Nome pra EXIBIR: pela lista de pastas (rótulos especiais valem em qualquer pasta); sem isso, o próprio ID. */
    fun folderName(full: String = folder): String = when (folders.firstOrNull { it.fullName == full }?.role) {
        Role.INBOX -> "Entrada"
        Role.SENT -> "Enviados"
        Role.DRAFTS -> "Rascunhos"
        Role.TRASH -> "Lixeira"
        Role.JUNK -> "Lixo eletrônico"
        Role.ARCHIVE -> "Arquivo"
        else -> folders.firstOrNull { it.fullName == full }?.name ?: if (full == "INBOX") "Entrada" else full
    }

    // region pastas (árvore) -----------------------------------------------------

    /** Papel da pasta aberta, se a lista de pastas o conhece. */
    val folderRole: Role?
        get() = folders.firstOrNull { it.fullName == folder }?.role

    /** Uma árvore só: exatamente as pastas que cabem no menu (uma pasta some se ALGUM ancestral está recolhido). */
    val visibleFolders: List<MailFolder>
        get() {
            // Walks each folder's ancestor chain through parent names and hides the folder if any
            // ancestor is collapsed. For example, C under B under A is hidden when A is collapsed,
            // even if B is expanded. The walk stops at a parent missing from the list.
            val byName = folders.associateBy { it.fullName }
            val collapsed = settings.collapsedFolders
            return folders.filter { f ->
                var p = f.parent
                while (p != null) {
                    if (p in collapsed) return@filter false
                    p = byName[p]?.parent
                }
                true
            }
        }

    /** Recolher/expandir uma pasta de e-mails. */
    fun toggleFolder(full: String) = settings.collapsedFolders.let { c ->
        updateSettings(settings.copy(collapsedFolders = if (full in c) c - full else c + full))
    }

    // endregion

    /** Troca a pasta atual: limpa busca, filtro, leitor e seleção. */
    fun openFolder(full: String) {
        folder = full
        query = ""; filter = Filter.ALL
        closeReader()
        clearChecked()
        expanded = emptySet()
        reload()
    }

    fun search(q: String) {
        query = q; closeReader(); clearChecked(); reload()
    }

    fun toggleFilter(f: Filter) {
        filter = if (filter == f) Filter.ALL else f; clearChecked(); reload()
    }

    fun reload() {
        // Cancel the previous page request so a slower, older response cannot land after a newer
        // one. The lists are cleared at once so the screen shows the reload immediately.
        listJob?.cancel()
        messages.clear()
        related.clear()
        nextBefore = null
        listLoaded = false
        listJob = launch {
            val page = client!!.messages(folder, null, query = query, filter = filter)
            // Cleared again when the page arrives, because other handlers, such as a removeWith
            // rollback, may have added items while the request was pending.
            messages.clear()
            messages.addAll(page.messages)
            nextBefore = page.nextBefore
            total = page.total
            listLoaded = true
            // Runs after listLoaded is set, so the main list shows first. A failure in the
            // related() call is caught inside and never produces an error message.
            loadRelated()
        }
    }

    /** Acha, na pasta Enviados, as mensagens encadeadas às desta pasta (busca por id, v. client.related). */
    private suspend fun loadRelated() {
        if (!settings.threads) return
        // At startup refreshFolders runs in parallel and may not have filled folders yet, so fetch
        // them here and keep the result.
        val enviados = folders.ifEmpty { client!!.folders().also { folders = it } }
            .firstOrNull { it.role == Role.SENT }?.fullName ?: return
        // When the open folder is Sent itself, related stays empty, since reload already cleared
        // it.
        if (enviados == folder) return
        // Collects every Message-ID, In-Reply-To and References value of the loaded page,
        // deduplicated, to find Sent messages of the same threads.
        val ids = messages.flatMap { listOfNotNull(it.messageId, it.inReplyTo) + it.references }.toSet()
        val achadas = runCatching { client!!.related(enviados, ids) }.getOrNull() ?: emptyList()
        related.clear(); related.addAll(achadas)
    }

    fun loadMore() {
        val before = nextBefore ?: return
        // Nulled before the request so a second call cannot fetch the same page. The next cursor
        // comes from the page result.
        nextBefore = null
        // Stored in listJob so reload cancels a page still loading.
        listJob = launch {
            val page = client!!.messages(folder, before)
            // A mesma mensagem pode vir de novo na página seguinte: dedupe por chave antes de anexar.
            messages.addAll(page.messages.filter { fresh -> messages.none { it.key == fresh.key } })
            nextBefore = page.nextBefore
        }
    }

    fun refreshAll() { refreshFolders(); reload() }

    // region leitor --------------------------------------------------------------

    fun toggleExpanded(c: Conversation) {
        expanded = if (c.key in expanded) expanded - c.key else expanded + c.key
    }

    fun open(m: MessageSummary) {
        // Reopening the message already shown is a no-op. If its detail is still loading, the
        // request is restarted.
        if (selected == m.key && detail != null) return
        detailJob?.cancel()
        selected = m.key
        detail = null
        remoteOnce = false
        detailJob = launch {
            val d = client!!.message(whereOf(m), m.uid)
            if (selected != m.key) return@launch  // o usuário já trocou de mensagem
            detail = d
            update(m.key) { it.copy(seen = true) }
            // The unread count drops only if the message was unread when opened, clamped at 0.
            if (!m.seen) folders = folders.map { f -> if (f.fullName == whereOf(m)) f.copy(unread = maxOf(0, f.unread - 1)) else f }
        }
    }

    /** Abre a conversa na última não lida (ou na mais recente). */
    fun openConversation(c: Conversation) {
        if (c.replies.isNotEmpty() && c.key !in expanded) expanded = expanded + c.key
        // Targets the last unread message in c.all; if all are read, it uses c.latest.
        open(c.all.lastOrNull { !it.seen } ?: c.latest)
    }

    fun closeReader() {
        detailJob?.cancel()
        selected = null
        detail = null
    }

    /** A versão VIVA da mensagem aberta (o detalhe carregado pode estar desatualizado, ou ser a demo). */
    fun current(d: MessageDetail) = (messages + related).firstOrNull { it.key == d.summary.key } ?: d.summary

    private fun update(key: String, f: (MessageSummary) -> MessageSummary) {
        // Applies the change to every copy of the message (open-folder list, related list and open
        // detail) so the list and the reader always agree.
        messages.indexOfFirst { it.key == key }.takeIf { it >= 0 }?.let { messages[it] = f(messages[it]) }
        related.indexOfFirst { it.key == key }.takeIf { it >= 0 }?.let { related[it] = f(related[it]) }
        detail?.takeIf { it.summary.key == key }?.let { detail = it.copy(summary = f(it.summary)) }
    }

    fun toggleFlag(m: MessageSummary) {
        // The new value is based on the m passed in, not on the current list entry.
        update(m.key) { it.copy(flagged = !m.flagged) }
        launch { client!!.setFlagged(whereOf(m), m.uid, !m.flagged) }
    }

    fun toggleSeen(m: MessageSummary) {
        update(m.key) { it.copy(seen = !m.seen) }
        // Marking as read (m.seen false) lowers the folder's unread count by 1, and marking unread
        // raises it by 1, never below 0.
        val delta = if (m.seen) 1 else -1
        folders = folders.map { f -> if (f.fullName == whereOf(m)) f.copy(unread = maxOf(0, f.unread + delta)) else f }
        launch { client!!.setSeen(whereOf(m), m.uid, !m.seen) }
    }

    fun delete(m: MessageSummary) = removeWith(m, "Mensagem excluída") { client!!.delete(whereOf(m), m.uid) }
    fun archive(m: MessageSummary) = removeWith(m, "Mensagem arquivada") { client!!.archive(whereOf(m), m.uid) }
    fun junk(m: MessageSummary) = removeWith(m, "Movida para o lixo eletrônico") { client!!.junk(whereOf(m), m.uid) }
    fun moveTo(m: MessageSummary, target: String) = removeWith(m, "Movida para ${folderName(target)}") { client!!.moveTo(whereOf(m), m.uid, target) }

    /** Tira a mensagem da tela na hora e roda a operação; se o servidor recusar, ela volta ao mesmo lugar. */
    private fun removeWith(m: MessageSummary, done: String, op: suspend () -> Unit) {
        val idx = messages.indexOfFirst { it.key == m.key }
        val ridx = related.indexOfFirst { it.key == m.key }
        if (idx >= 0) messages.removeAt(idx)
        if (ridx >= 0) related.removeAt(ridx)
        // Record both positions before removing anything. On failure the message goes back at the
        // smaller of its old index and the current size, because the list may have shrunk
        // meanwhile. For example, old index 5 with the list now at 3 items appends it at 3.
        if (selected == m.key) closeReader()
        launch(onError = {
            if (idx >= 0) messages.add(minOf(idx, messages.size), m)
            if (ridx >= 0) related.add(minOf(ridx, related.size), m)
        }) {
            removeWithDone(op, done, idx)
        }
    }

    // endregion

    // region compositor ----------------------------------------------------------

    fun compose(d: Draft = Draft()) {
        draft = d
    }

    fun closeCompose() {
        draft = null
    }

    private fun quoteHeader(d: MessageDetail): String {
        val date = d.summary.date?.let { LONG_DATE.format(it) } ?: "data desconhecida"
        return "Em $date, ${d.summary.from ?: "alguém"} escreveu:"
    }

    /**
     * The plain text part is used when present. Otherwise the HTML is converted to text, or the
     * result is empty.
     */
    private fun plainBody(d: MessageDetail) = d.text.ifBlank { d.html?.let { htmlToText(it) } ?: "" }

    fun reply(d: MessageDetail, all: Boolean) {
        val me = account!!.email.lowercase()
        val to = d.replyTo.ifEmpty { listOfNotNull(d.summary.from) }
        // Reply-all copies everyone in To and Cc except this account and anyone already in the
        // reply target, compared case-insensitively.
        val cc = if (all) (d.summary.to + d.cc).filter { it.email.lowercase() != me && to.none { r -> r.email.equals(it.email, true) } } else emptyList()
        compose(
            Draft(
                to = to.joinToString(", "),
                cc = cc.distinctBy { it.email.lowercase() }.joinToString(", "),
                subject = prefix("Re:", d.summary.subject),
                body = "<br><br><p>${HtmlTools.escape(quoteHeader(d))}</p><blockquote>${htmlLines(plainBody(d))}</blockquote>",
                inReplyTo = d.messageId,
                references = d.references,
            )
        )
    }

    fun forward(d: MessageDetail) {
        val m = d.summary
        val header = buildString {
            append("<br><br><p>-------- Mensagem encaminhada --------<br>")
            append("Assunto: ${HtmlTools.escape(m.subject)}<br>")
            m.date?.let { append("Data: ${LONG_DATE.format(it)}<br>") }
            append("De: ${HtmlTools.escape(m.from?.toString() ?: "")}<br>")
            append("Para: ${HtmlTools.escape(m.to.joinToString(", "))}")
            if (d.cc.isNotEmpty()) append("<br>Cc: ${HtmlTools.escape(d.cc.joinToString(", "))}")
            append("</p><br>")
        }
        val body = "$header<p>${htmlLines(plainBody(d))}</p>"
        // An existing Fwd: or Fw: prefix is kept. Otherwise "Enc:" is added, and prefix skips it
        // if already present.
        val subject = if (m.subject.startsWith("Fwd:", true) || m.subject.startsWith("Fw:", true)) m.subject else prefix("Enc:", m.subject)
        // Without attachments the composer opens at once. With them it opens only after every file
        // downloads. A failed download sets message and opens no draft.
        if (d.attachments.isEmpty()) {
            compose(Draft(subject = subject, body = body))
            return
        }
        // Anexos do encaminhamento: baixa do servidor e vira anexo do rascunho.
        launch {
            message = "Preparando anexos…"
            val atts = d.attachments.map { a ->
                val f = client!!.download(m.folder.ifEmpty { folder }, m.uid, a, attachDir)
                DraftAttachment(a.name, a.mime, f.length(), Uri.fromFile(f))
            }
            message = null
            compose(Draft(subject = subject, body = body, attachments = atts))
        }
    }

    fun send(d: Draft, html: String, text: String, withSignature: Boolean) {
        // Guards against a double send. sending is reset by onError on failure, or after success.
        if (sending) return
        sending = true
        val cr = app.contentResolver
        launch(onError = { sending = false }) {
            sendDraft(withSignature, d, html, text, cr)
        }
    }

    internal fun collect(d: Draft) {
        if (!settings.collectSent) return
        val me = account?.email
        // To, Cc and Bcc are parsed leniently, with ';' turned into ',' as the list separator. A
        // field that fails to parse contributes nothing instead of an error. This account's own
        // address is dropped.
        val addrs = listOf(d.to, d.cc, d.bcc).flatMap {
            runCatching { InternetAddress.parse(it.replace(';', ','), false).toList() }.getOrDefault(emptyList())
        }
            .mapNotNull { a -> a.address?.let { Contact(name = a.personal ?: "", email = it, collected = true) } }
            .filter { !it.email.equals(me, true) }
        if (addrs.isEmpty()) return
        storeContacts(mergeContacts(contacts, addrs).first)
    }

    // endregion

    // region segurança -----------------------------------------------------------

    fun remoteAllowed(d: MessageDetail): Boolean =
        settings.remoteAll || remoteOnce || d.summary.from?.email?.let { store.remoteAllowed(it) } == true

    fun allowRemoteOnce() { remoteOnce = true }

    fun allowRemoteAlways(d: MessageDetail) {
        d.summary.from?.email?.let(store::allowRemote)
        remoteOnce = true
        remoteAllowCount = store.remoteAllowCount()
    }

    fun clearRemoteAllow() {
        store.clearRemoteAllow(); remoteAllowCount = 0
    }

    // endregion

    fun downloadAttachment(d: MessageDetail, a: AttachmentInfo, then: (File) -> Unit) = launch {
        message = "Baixando ${a.name}…"
        val f = client!!.download(d.summary.folder.ifEmpty { folder }, d.summary.uid, a, attachDir)
        message = null
        then(f)
    }

    /** Nome + tamanho de um anexo escolhido, para o compositor listar. */
    fun describe(uri: Uri): DraftAttachment {
        val cr = getApplication<Application>().contentResolver
        var name = "anexo"
        var size = 0L
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                it.getString(0)?.let { n -> name = n }
                if (!it.isNull(1)) size = it.getLong(1)
            }
        }
        return DraftAttachment(name, cr.getType(uri) ?: "application/octet-stream", size, uri)
    }

    internal val app: Application
        get() = getApplication()

    // region contatos ------------------------------------------------------------

    /** Guarda no armazenamento do app (em segundo plano) e espelha em memória, ordenados. */
    private fun storeContacts(list: List<Contact>) {
        // Sorted by lowercased name. The snapshot is written off the main thread, and a save error
        // is discarded, leaving the in-memory list as is.
        contacts = list.sortedBy { it.name.lowercase() }
        val toSave = contacts
        viewModelScope.launch(Dispatchers.IO) { runCatching { contactStore.save(toSave) } }
    }

    fun saveContact(p: Person) {
        // Já estava na lista (coletado do envio)? Passa a contato de verdade.
        val kept = contacts.filterNot { it.email.equals(p.email, true) && it.collected }
        val new = mergeContacts(kept, listOf(Contact(name = p.name, email = p.email))).first
        storeContacts(new)
        message = "${p.display} foi adicionado aos contatos"
    }

    /** Cria ou edita um contato pela ficha. Devolve o erro para a tela mostrar, ou null quando salvou. */
    fun upsertContact(c: Contact): String? {
        val email = c.email.trim().lowercase()
        if (!AutoConfig.isValidEmail(email)) return "E-mail inválido"
        // Duplicates are judged only against saved contacts other than this one. A collected entry
        // with the same address is replaced below.
        if (contacts.any { it.email.equals(email, true) && it.id != c.id && !it.collected }) return "Já existe um contato com este e-mail"
        val clean = c.copy(name = c.name.trim(), email = email, phone = c.phone.trim(), company = c.company.trim(), collected = false)
        // Removes the old version by id and any entry with the same address before adding the
        // cleaned one.
        storeContacts(contacts.filterNot { it.id == c.id || it.email.equals(email, true) } + clean)
        return null
    }

    fun deleteContacts(ids: Set<String>) {
        storeContacts(contacts.filterNot { it.id in ids })
        message = if (ids.size == 1) "Contato excluído" else "${ids.size} contatos excluídos"
    }

    /** Importa de um .vcf ou .csv. */
    fun importContacts(uri: Uri) = launch {
        val found = withContext(Dispatchers.IO) { importContacts(this@MailViewModel, uri) }
        if (found.isEmpty()) {
            message = "Nenhum endereço de e-mail encontrado no arquivo (use .vcf ou .csv)"
            return@launch
        }
        val (list, added) = mergeContacts(contacts, found)
        storeContacts(list)
        message = when (added) {
            0 -> "Nenhum endereço novo (os ${found.size} já estavam nos contatos)"
            1 -> "1 contato importado"
            else -> "$added contatos importados"
        }
    }

    /** Exporta só os da agenda (sem os coletados); se não houver nenhum, exporta todos. */
    fun exportContacts(uri: Uri) = launch {
        // Exports saved contacts only, or every entry when there are no saved ones.
        val list = contacts.filter { !it.collected }.ifEmpty { contacts }
        withContext(Dispatchers.IO) { exportContacts(this@MailViewModel, uri, list) }
        message = "${list.size} contatos exportados"
    }

    fun isContact(email: String) = contacts.any { it.email.equals(email, true) && !it.collected }

    // endregion

    // region assinatura ----------------------------------------------------------

    /** Um arquivo por CONTA: a assinatura de uma conta não vaza para outra. */
    internal fun sigFile(email: String? = account?.email): File {
        val dir = File(app.filesDir, "assinatura")
        val slug = (email ?: "").lowercase()
        // The file name comes from the hex hash of the lowercased address. For example, hash 255
        // gives conta-ff.html.
        val file = File(dir, "conta-${Integer.toHexString(slug.hashCode())}.html")
        // Migração: a versão anterior usava um nome só. Vai para a primeira conta lida.
        val legado = File(dir, "arquivo.html")
        // The single-file layout is renamed to the first account that asks, and only when that
        // account has no file yet.
        if (!file.exists() && legado.isFile && email != null) legado.renameTo(file)
        return file
    }

    /**
     * The editor HTML is preferred, then the plain signature escaped with line breaks as <br>. The
     * result is kept only when it has visible text or an <img>.
     */
    fun signatureHtml(): String? = when (settings.signatureMode) {
        SignatureMode.EDITOR -> settings.signatureHtml.ifBlank { settings.signature.takeIf { it.isNotBlank() }?.let { HtmlTools.escape(it).replace("\n", "<br>") } }
        SignatureMode.HTML_FILE -> sigFile().takeIf { it.isFile }?.readText()
    }?.takeIf { it.isNotBlank() && (htmlToText(it).isNotBlank() || it.contains("<img", true)) }   // imagem sozinha é assinatura válida sem texto

    /** Importa: o .html e as imagens que ele referencia, marcadas juntas no seletor do sistema. */
    fun importSignatureFile(uris: List<Uri>) = launch {
        val cr = app.contentResolver
        fun nameOf(u: Uri): String =
            runCatching {
                cr.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                }
            }.getOrNull() ?: u.lastPathSegment?.substringAfterLast('/') ?: "arquivo"

        val files = uris.map { it to nameOf(it) }
        // The first pick whose name ends in .htm or .html, or whose MIME type mentions html, is
        // the signature.
        val htmlFile = files.firstOrNull { (u, n) ->
            n.endsWith(".htm", true) || n.endsWith(".html", true) || cr.getType(u)?.contains("html") == true
        }
        if (htmlFile == null) {
            message = "Escolha o arquivo .html da assinatura (pode marcar as imagens junto)"
            return@launch
        }
        // As demais escolhidas são as imagens, achadas pelo nome do arquivo.
        val images = files.filter { it != htmlFile }.associate { (u, n) -> n.lowercase() to u }
        val result = withContext(Dispatchers.IO) { readSignatureFile(cr, htmlFile, this@MailViewModel, images) }
        if (result.html.isBlank()) {
            message = "O arquivo não tem conteúdo de assinatura"
            return@launch
        }
        updateSettings(settings.copy(signatureMode = SignatureMode.HTML_FILE, signatureFileName = htmlFile.second))
        message = when {
            result.missing.isNotEmpty() -> "Assinatura importada, mas faltam imagens: " +
                result.missing.take(3).joinToString(", ") + ". Importe de novo marcando o .html e essas imagens juntos."
            result.downloaded > 0 -> "Assinatura importada (" + result.downloaded + " imagem(ns) da internet agora vão dentro do e-mail)"
            else -> "Assinatura importada"
        }
    }

    fun removeSignatureFile() { sigFile().delete(); updateSettings(settings.copy(signatureFileName = "")) }
    fun signatureFileHtml() = sigFile().takeIf { it.isFile }?.readText()

    /** Prévia da assinatura importada, com as imagens locais. */
    fun signatureFilePreview(): String? = signatureFileHtml()?.let { EditorImages.previewHtml(app, it) }

    // endregion

    private fun htmlLines(text: String) = HtmlTools.escape(text.trimEnd()).replace("\r\n", "\n").replace("\n", "<br>")
    /**
     * Case-insensitive check. "re: oi" with "Re:" stays as it is, while "oi" becomes "Re: oi".
     */
    private fun prefix(p: String, s: String) = if (s.trim().startsWith(p, true)) s else "$p $s"
    /**
     * Shared wrapper for every background operation. The counter goes up before the block and down
     * in finally, so loading stays on until the last of several overlapping jobs ends.
     * CancellationException is rethrown before the generic catch, so a job cancelled by reload or
     * open never runs its onError rollback and never shows an error message. Any other exception
     * runs onError first and then puts its text in message.
     */
    private fun launch(onError: () -> Unit = {}, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            running++
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError()
                message = e.message ?: "Erro inesperado"
            } finally {
                running--
            }
        }

    fun showDemo(a: Account, f: List<MailFolder>, list: List<MessageSummary>, d: MessageDetail?, sent: List<MessageSummary> = emptyList(), others: List<Account> = emptyList()) {
        account = a
        accounts = listOf(a) + others
        folders = f
        folder = "INBOX"
        messages.clear()
        messages.addAll(list)
        related.clear()
        related.addAll(sent)
        total = list.size
        listLoaded = true
        selected = d?.summary?.key
        detail = d
    }

    /** Contatos de demo só na memória. Não grava no armazenamento do app. */
    fun importDemoContacts(list: List<Contact>) {
        contacts = mergeContacts(emptyList(), list).first
    }

    override fun onCleared() {
        client?.close()
    }

    companion object {
        /**
         * Shared SimpleDateFormat, which is not thread-safe. The uses shown here run on the main
         * thread.
         */
        val LONG_DATE = SimpleDateFormat("d 'de' MMM 'de' yyyy, HH:mm", PtBr)

        /** Texto puro de um HTML, sem estilos, scripts e cabeçalho. */
        fun htmlToText(html: String): String =
            HtmlCompat.fromHtml(html.replace(Regex("(?is)<(style|script|head)[^>]*>.*?</\\1>"), ""), HtmlCompat.FROM_HTML_MODE_COMPACT)
                .toString().trim()

        fun personList(p: List<Person>): String = p.joinToString(", ") { it.display }

        /**
         * Example: n = 1 with "movida" gives "1 mensagem movida", and n = 3 gives "3 mensagens
         * movidas". Only a trailing "a" becomes "as".
         */
        internal fun bulkPlural(n: Int, s: String) = if (n == 1) "1 mensagem $s" else "$n mensagens ${s.replace(Regex("a$"), "as")}"
    }
}
