package br.com.weltedex.mail

import jakarta.activation.DataHandler
import jakarta.mail.Address
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.FolderClosedException
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.StoreClosedException
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimeUtility
import jakarta.mail.search.AndTerm
import jakarta.mail.search.FlagTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.RecipientStringTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm
import jakarta.mail.util.ByteArrayDataSource

import java.io.File
import java.util.Base64
import java.util.Properties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.eclipse.angus.mail.imap.IMAPFolder
import org.eclipse.angus.mail.imap.IMAPMessage
import org.eclipse.angus.mail.imap.IMAPStore

/** A face do app para o e-mail.  Conecta sob demanda e mantém as
 *  conexões abertas e reutilizadas.  Todo acesso à rede roda
 *  em uma corrotina de E/S. */
class MailClient(val email: String, val name: String, val config: MailConfig,
                 internal val password: String) {

  // ── Uma pasta aberta e uma conexão IMAP autenticada, compartilhadas entre
  //    corrotinas; por isso todo acesso IMAP passa pela trava de [imap].
  private var open: IMAPFolder? = null
  private var store: IMAPStore? = null
  private val mutex = Mutex()
  private var folderCache: List<MailFolder> = emptyList()

  // ── Configurações do JavaMail ──────────────────────────────────────────────

  internal fun props(proto: String, s: ServerConfig): Properties = Properties().apply {
    put("mail.$proto.host", s.host)
    put("mail.$proto.port", s.port.toString())
    // In milliseconds: 20 s to connect, 60 s per read or write.
    put("mail.$proto.connectiontimeout", "20000")
    put("mail.$proto.timeout", "60000")
    put("mail.$proto.writetimeout", "60000")
    put("mail.$proto.ssl.checkserveridentity", "true")
    when (s.security) {
      Security.SSL      -> put("mail.$proto.ssl.enable", "true")
      Security.STARTTLS -> {
        put("mail.$proto.starttls.enable", "true")
        put("mail.$proto.starttls.required", "true")     // falha em vez de cair para texto
      }
    }
    if (proto == "smtp") put("mail.smtp.auth", "true")
    // Busca cada parte inteira de uma vez, sem fatiar.
    if (proto == "imap") put("mail.imap.partialfetch", "false")
    // Aceita endereços fora do formato estrito.
    put("mail.mime.address.strict", "false")
  }

  /** A conexão IMAP reutilizada, reconectada se tiver caído.  Chamada por trás
   *  da trava de [imap]. */
  private fun connectedStore(): IMAPStore {
    store?.takeIf { it.isConnected }?.let { return it }
    runCatching { store?.close() }
    // The cached folder belonged to the dropped connection, so it must not be reused.
    open = null
    val s = Session.getInstance(props("imap", config.imap)).getStore("imap") as IMAPStore
    try {
      s.connect(config.imap.host, config.imap.port, config.imap.user, password)
    } catch (e: Exception) {
      throw MailException("Não foi possível entrar no IMAP: ${e.message ?: e.javaClass.simpleName}", e)
    }
    store = s
    return s
  }

  /** Abre uma pasta para leitura + escrita, reutilizando a já aberta; [fresh]
   *  reabre a pasta mesmo que ela já esteja aberta. */
  private fun folder(fullName: String, fresh: Boolean = false): IMAPFolder {
    if (!fresh) open?.let { if (it.fullName == fullName && it.isOpen) return it }
    // Only one folder is kept open. close(false) leaves deleted-flagged messages in place.
    runCatching { open?.takeIf { it.isOpen }?.close(false) }
    val f = connectedStore().getFolder(fullName) as IMAPFolder
    f.open(Folder.READ_WRITE)
    open = f
    return f
  }

  /** Executa o acesso IMAP em uma corrotina de E/S sob a trava, tentando de novo
   *  uma vez se a pasta ou a conexão em cache tiver caído.  Qualquer outra
   *  falha vira uma [MailException]. */
  private suspend fun <T> imap(block: () -> T): T = withContext(Dispatchers.IO) {
    // The single open folder and store are shared, so only one IMAP operation runs at a time.
    mutex.withLock {
      try {
        block()
      } catch (e: FolderClosedException) {
        open = null
        // Runs the block a second time with the stale reference cleared, so folder() and
        // connectedStore() reopen it. The retry's own failures are not caught here.
        block()
      } catch (e: StoreClosedException) {
        store = null; open = null
        block()
      } catch (e: MailException) {
        throw e
      } catch (e: Exception) {
        throw MailException(e.message ?: e.javaClass.simpleName, e)
      }
    }
  }

  // ── MAIL READERS ───────────────────────────────────────────────────────────

  /** Conecta de verdade nos dois lados sem enviar nada. */
  suspend fun verify() {
    imap { connectedStore() }
    // SMTP runs outside the IMAP lock. The connection is only tested and is always closed.
    withContext(Dispatchers.IO) {
      val t = Session.getInstance(props("smtp", config.smtp)).getTransport("smtp")
      try {
        t.connect(config.smtp.host, config.smtp.port, config.smtp.user, password)
      } catch (e: Exception) {
        throw MailException("Não foi possível entrar no SMTP: ${e.message ?: e.javaClass.simpleName}", e)
      } finally {
        runCatching { t.close() }
      }
    }
  }

  /** Todas as pastas, cada uma com seu papel e a contagem de não lidas,
   *  montadas em árvore. */
  suspend fun folders(): List<MailFolder> = imap {
    val s = connectedStore()
    // "*" lists folders at every depth.
    val all = (s.defaultFolder as IMAPFolder).list("*").map { it as IMAPFolder }
    val seps = mutableMapOf<String, Char>()
    folderTree(all.map { f ->
      val attrs = f.attributes.map { it.lowercase() }
      // \Noselect folders and folders that cannot hold messages cannot be opened. Their unread
      // count stays 0.
      val canPick = !attrs.contains("\\noselect") && (f.type and Folder.HOLDS_MESSAGES) != 0
      // A failing count yields 0 instead of failing the whole list.
      val unread = if (canPick) runCatching { f.unreadMessageCount }.getOrDefault(0) else 0
      // Defaults to '/' when the server gives no separator.
      seps[f.fullName] = runCatching { f.separator }.getOrDefault('/')
      MailFolder(f.fullName, f.name, roleOf(f.fullName, f.name, attrs), unread, 0, canPick)
    }, seps).also { folderCache = it }
  }

  /** Dá o papel de uma pasta: INBOX pelo nome, depois o atributo SPECIAL-USE
   *  (\Sent, \Trash...), depois os nomes comuns de pasta em inglês e português. */
  private fun roleOf(full: String, name: String, attrs: List<String>): Role? {
    // INBOX is case-insensitive in IMAP.
    if (full.equals("INBOX", ignoreCase = true)) return Role.INBOX
    attrs.firstNotNullOfOrNull {
      when (it) {
        "\\sent"    -> Role.SENT
        "\\drafts"  -> Role.DRAFTS
        "\\trash"   -> Role.TRASH
        "\\archive" -> Role.ARCHIVE
        "\\junk"    -> Role.JUNK
        "\\all"     -> Role.ALL
        "\\flagged" -> Role.FLAGGED
        else        -> null
      }
    }?.let { return it }
    return when (name.lowercase()) {
      "sent", "sent items", "sent messages", "itens enviados", "enviados" -> Role.SENT
      "drafts", "rascunhos" -> Role.DRAFTS
      "trash", "deleted items", "deleted messages", "lixeira", "itens excluídos"
           -> Role.TRASH
      "archive", "archives", "arquivo", "arquivos" -> Role.ARCHIVE
      "junk", "junk e-mail", "spam", "lixo eletrônico" -> Role.JUNK
      else -> null
    }
  }

  /** O nome completo da pasta com o papel dado, segundo o último [folders];
   *  `null` se não houver uma. */
  private fun special(role: Role): String? =
    folderCache.firstOrNull { it.role == role }?.fullName

  /** Uma página de uma pasta, da mais nova à mais antiga.  [before] é o número
   *  de sequência devolvido pela página anterior; [query]/[filter] viram um
   *  `SearchTerm` do JavaMail feito no servidor. */
  suspend fun messages(folder: String, before: Int? = null, pageSize: Int = 50,
                       query: String = "", filter: Filter = Filter.ALL): MessagePage =
    imap {
      // The first page reopens the folder so the message count is current. Later pages reuse the
      // open folder so their sequence numbers match the previous page.
      val f = folder(folder, fresh = before == null /* update from the top */)
      val terms = mutableListOf<SearchTerm>()
      if (query.isNotBlank())
        terms += OrTerm(arrayOf(
          SubjectTerm(query), FromStringTerm(query),
          RecipientStringTerm(Message.RecipientType.TO, query),
          RecipientStringTerm(Message.RecipientType.CC, query)))
      when (filter) {
        Filter.UNSEEN  -> terms += FlagTerm(Flags(Flags.Flag.SEEN), false)
        Filter.FLAGGED -> terms += FlagTerm(Flags(Flags.Flag.FLAGGED), true)
        Filter.ALL     -> {}
      }
      val msgs: Array<Message>; val hasMore: Boolean; val total: Int
      if (terms.isNotEmpty()) {
        // Busca: fica com os 200 resultados mais recentes, sem paginação.
        val term = if (terms.size == 1) terms[0] else AndTerm(terms.toTypedArray())
        val hits = f.search(term)
        total = hits.size
        // Highest sequence numbers first, capped at 200. [total] still counts every hit.
        msgs = hits.sortedByDescending { it.messageNumber }.take(200).toTypedArray()
        hasMore = false
      } else {
        total = f.messageCount
        // [before] is the lowest sequence number of the previous page, so this page ends just
        // below it. Example: 120 messages, page size 50: first page 71..120, nextBefore 71, then
        // 21..70, then 1..20, where hasMore turns false.
        val end = (before ?: (total + 1)) - 1
        msgs = if (end < 1) emptyArray()
               else f.getMessages(maxOf(1, end - pageSize + 1), end)
        hasMore = msgs.isNotEmpty() && msgs.minOf { it.messageNumber } > 1
      }

      val fp = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO); add(UIDFolder.FetchProfileItem.UID)
        add("References")
      }
      f.fetch(msgs, fp)

      MessagePage(
        messages = msgs.filter { !it.isExpunged }.sortedByDescending { it.messageNumber }.map { f.summary(it) },
        nextBefore = if (hasMore) msgs.minOf { it.messageNumber } else null,
        total = total,
      )
    }

  private fun IMAPFolder.summary(m: Message): MessageSummary {
    val uid = getUID(m)
    val from = m.from?.firstOrNull()?.let(::person)
    val to = people(m.getRecipients(Message.RecipientType.TO))
    val subject = m.subject ?: ""
    val date = m.receivedDate ?: m.sentDate
    val seen = m.isSet(Flags.Flag.SEEN); val flagged = m.isSet(Flags.Flag.FLAGGED)
    // aproximação de "tem anexo"
    val attach = runCatching { m.isMimeType("multipart/mixed") }.getOrDefault(false)
    return MessageSummary(uid, from, to, subject, date, seen, flagged, attach,
                          folder = fullName,
                          messageId = parseIds((m as? IMAPMessage)?.messageID
                            ?: m.getHeader("Message-ID")?.firstOrNull()).firstOrNull(),
                          inReplyTo = parseIds((m as? IMAPMessage)?.inReplyTo
                            ?: m.getHeader("In-Reply-To")?.firstOrNull()).firstOrNull(),
                          references = parseIds(m.getHeader("References")?.joinToString(" ")))
  }

  suspend fun checkNew(folder: String, since: InboxMark?, limit: Int = 20): Pair<InboxMark, List<MessageSummary>> =
    imap {
      val f = folder(folder, fresh = true)
      val uidValidity = f.uidValidity
      // Último UID: UIDNEXT - 1 quando o servidor informa; senão o UID da última mensagem.
      val lastUid = f.uidNext.takeIf { it > 0 }?.let { it - 1 }
        ?: if (f.messageCount > 0) f.getUID(f.getMessage(f.messageCount)) else 0L
      val mark = InboxMark(uidValidity, lastUid)
      // Só há novidades se a UIDVALIDITY não mudou e o último UID avançou.
      if (since == null || since.uidValidity != uidValidity || lastUid <= since.lastUid)
        return@imap mark to emptyList()

      val msgs = f.getMessagesByUID(since.lastUid + 1, lastUid).filterNotNull()
        .filter { !it.isExpunged }.takeLast(limit).toTypedArray()
      val fp = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO); add(UIDFolder.FetchProfileItem.UID)
      }
      f.fetch(msgs, fp)
      // Só as não lidas com UID acima da marca anterior.
      val news = msgs.map { f.summary(it) }
        .filter { !it.seen && it.uid > since.lastUid }
        .sortedByDescending { it.uid }
      mark to news
    }

  /** As mensagens entre as últimas [scan] de uma pasta que pertencem à conversa
   *  de [ids] (por Message-ID, In-Reply-To ou References). */
  suspend fun related(folder: String, ids: Set<String>, scan: Int = 300): List<MessageSummary> =
    imap {
      if (ids.isEmpty()) return@imap emptyList()
      val f = folder(folder)
      val total = f.messageCount
      if (total == 0) return@imap emptyList()
      // Example: 1000 messages, scan 300 gives 701..1000.
      val msgs = f.getMessages(maxOf(1, total - scan + 1), total)
      f.fetch(msgs, FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO); add(UIDFolder.FetchProfileItem.UID)
        add("References")
      })
      msgs.filter { !it.isExpunged }.map { f.summary(it) }.filter { s ->
        (s.messageId in ids) || (s.inReplyTo in ids) || s.references.any { it in ids }
      }
    }

  /**
   * For a non-Internet address, its text form is used as the e-mail.
   */
  private fun person(a: Address): Person = when (a) {
    is InternetAddress -> Person(a.personal ?: "", a.address ?: "")
    else               -> Person("", a.toString())
  }
  private fun people(a: Array<Address>?): List<Person> = a?.map(::person).orEmpty()

  /** Baixa uma mensagem inteira para leitura e a marca como lida.  Guarda o
   *  primeiro HTML e o primeiro texto puro, embute as imagens inline no HTML
   *  e lista os anexos. */
  suspend fun message(folder: String, uid: Long): MessageDetail = imap {
    val f = folder(folder)
    val m = f.getMessageByUID(uid) ?: throw MailException("A mensagem não existe mais")
    val body = Body()
    walk(m, path = emptyList(), body)
    // Troca as referências `cid:` pelas imagens inline já em data: URI.
    val html = body.html?.let { h -> body.inline.entries.fold(h) { acc, (cid, uri) ->
      acc.replace("cid:$cid", uri, ignoreCase = true) } }
    // Set after the parts are read. The summary copy reflects it without a refetch.
    m.setFlag(Flags.Flag.SEEN, true)
    MessageDetail(
      summary = f.summary(m).copy(seen = true),
      cc = people(m.getRecipients(Message.RecipientType.CC)),
      // Reply-To que repete o remetente fica de fora.
      replyTo = people(m.replyTo).filter { rt ->
        m.from?.none { f -> person(f).email == rt.email } != false },
      messageId = m.getHeader("Message-ID")?.firstOrNull(),
      references = m.getHeader("References")?.firstOrNull(),
      html = html, text = body.text ?: "", attachments = body.attachments)
  }

  private fun fileName(p: Part) = runCatching { p.fileName?.let(MimeUtility::decodeText) }.getOrNull()

  /** O que [walk] junta de uma mensagem. */
  private class Body {
    var html: String? = null
    var text: String? = null
    val attachments = mutableListOf<AttachmentInfo>()
    val inline = mutableMapOf<String, String>()   // content-id -> data: URI
    var inlineBytes = 0
  }

  private fun walk(p: Part, path: List<Int>, b: Body) {
    val filename = fileName(p)
    val disp = p.disposition
    // A file name on a non-multipart part counts as an attachment even without a disposition.
    val isAttachment = Part.ATTACHMENT.equals(disp, true) ||
                       (filename != null && !p.isMimeType("multipart/*"))

    when {
      p.isMimeType("multipart/*") -> {
        val mp = p.content as Multipart
        for (i in 0 until mp.count) walk(mp.getBodyPart(i), path + i, b)
      }
      p.isMimeType("message/rfc822") && !isAttachment -> {   // um e-mail encaminhado
        walk(p.content as Part, path + 0, b)
      }
      // Only the first HTML and first plain text are kept. Later ones go to the else branch and
      // are listed as attachments.
      !isAttachment && p.isMimeType("text/html") && b.html == null ->
        b.html = p.content.toString()
      !isAttachment && p.isMimeType("text/plain") && b.text == null ->
        b.text = p.content.toString()
      else -> {
        // Imagem com Content-ID vira data: URI para o HTML (até ~5 MB no total);
        // só entra também nos anexos se tiver nome e disposição "attachment".
        val cid = (p as? MimeBodyPart)?.contentID?.trim('<', '>', ' ')
        // The 5 MB cap is checked before reading, so the last image can push the total past it.
        // Example: at 4.9 MB, a 2 MB image is still read, giving 6.9 MB. Images after that fall
        // through to the attachment list.
        if (cid != null && p.isMimeType("image/*") && b.inlineBytes < 5_000_000) {
          val bytes = p.inputStream.use { it.readBytes() }
          b.inlineBytes += bytes.size
          val mime = p.contentType.substringBefore(';').trim().lowercase()
          b.inline[cid] = "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
          // An inline image without a file name, or without an attachment disposition, stays out
          // of the attachment list.
          if (filename == null || !Part.ATTACHMENT.equals(p.disposition, true)) return
        }
        b.attachments += AttachmentInfo(
          path = path, name = filename ?: "anexo",
          mime = p.contentType.substringBefore(';').trim().lowercase(),
          size = p.size)
      }
    }
  }

  /** Grava um anexo, achado pelo seu caminho de partes, dentro de [dir]. */
  suspend fun download(folder: String, uid: Long, att: AttachmentInfo, dir: File): File = imap {
    val m = folder(folder).getMessageByUID(uid) ?: throw MailException("A mensagem não existe mais")
    var p: Part = m
    for (i in att.path)
      // A message/rfc822 step ignores its index. This matches walk, which adds 0 to the path for a
      // forwarded message.
      p = if (p.isMimeType("message/rfc822")) p.content as Part
          else (p.content as Multipart).getBodyPart(i)

    dir.mkdirs()
    // Strips path separators, reserved and control characters, then caps the name at 120
    // characters. A blank result becomes "anexo".
    val safe = att.name.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").take(120).ifBlank { "anexo" }
    // One subdirectory per message and part path, so same-named attachments do not overwrite each
    // other. Example: UID 42, path [1, 0] gives "42_1-0".
    val out = File(File(dir, "${uid}_${att.path.joinToString("-")}").also(File::mkdirs), safe)
    p.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
    out
  }

  // ── MAIL ACTIONS ────────────────────────────────────────────────────────

  suspend fun setSeen(folder: String, uid: Long, seen: Boolean) =
    setFlag(folder, listOf(uid), Flags.Flag.SEEN, seen)

  suspend fun setFlagged(folder: String, uid: Long, flagged: Boolean) =
    setFlag(folder, listOf(uid), Flags.Flag.FLAGGED, flagged)

  /** Liga ou desliga uma flag em várias mensagens de uma vez. */
  suspend fun setFlag(folder: String, uids: List<Long>, flag: Flags.Flag, on: Boolean) = imap {
    val f = folder(folder)
    // UIDs that no longer exist come back null and are dropped.
    val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
    if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), on)
  }

  /** Manda para a lixeira; sem lixeira, ou já estando nela, apaga de vez. */
  suspend fun delete(folder: String, uid: Long) = delete(folder, listOf(uid))

  suspend fun delete(folder: String, uids: List<Long>) = imap {
    val trash = special(Role.TRASH)
    // Deleting from the trash itself, or with no known trash, removes the message for good.
    if (trash == null || trash == folder) expunge(folder, uids) else move(folder, uids, trash)
  }

  /** Arquiva: move para a pasta de arquivo, senão para a pasta \All,
   *  senão cria uma pasta "Archives". */
  suspend fun archive(folder: String, uid: Long) = archive(folder, listOf(uid))

  suspend fun archive(folder: String, uids: List<Long>) = imap {
    var target = special(Role.ARCHIVE) ?: special(Role.ALL)
    if (target == null) {
      // Nenhuma pasta de arquivo: cria "Archives".
      val f = connectedStore().getFolder("Archives").also { if (!it.exists()) it.create(Folder.HOLDS_MESSAGES); runCatching { it.setSubscribed(true) } }
      // Added to the cache so the next archive finds it without a new folders() call.
      folderCache = folderCache + MailFolder(f.fullName, f.name, Role.ARCHIVE, 0, 0, true)
      target = f.fullName
    }
    // Já está na pasta de destino: nada a mover.
    if (target != folder) move(folder, uids, target!!)
  }

  /** Move para a pasta de lixo eletrônico (não para a lixeira); erro se o
   *  servidor não tiver uma. */
  suspend fun junk(folder: String, uid: Long) = junk(folder, listOf(uid))

  suspend fun junk(folder: String, uids: List<Long>) = imap {
    val target = special(Role.JUNK) ?: throw MailException("Este servidor não tem pasta de lixo eletrônico")
    if (target != folder) move(folder, uids, target)
  }

  /** Move para uma pasta escolhida pelo usuário. */
  suspend fun moveTo(folder: String, uid: Long, target: String) = moveTo(folder, listOf(uid), target)

  suspend fun moveTo(folder: String, uids: List<Long>, target: String) = imap {
    if (target != folder) move(folder, uids, target)
  }

  /** Move mensagens para outra pasta com MOVE quando o servidor tem; senão
   *  copia, marca como apagadas e faz expunge. */
  private fun move(from: String, uids: List<Long>, to: String) {
    val f = folder(from)
    val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
    if (msgs.isEmpty()) return
    val dest = connectedStore().getFolder(to)
    // MOVE is atomic on the server. The fallback copies, flags and expunges in three steps.
    if (connectedStore().hasCapability("MOVE")) { f.moveMessages(msgs, dest); return }
    f.copyMessages(msgs, dest)
    f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
    // With UIDPLUS only these messages are expunged. Without it, a plain expunge also removes any
    // other message in the folder already marked deleted.
    if (connectedStore().hasCapability("UIDPLUS")) f.expunge(msgs) else f.expunge()
  }

  private fun expunge(folder: String, uids: List<Long>) {
    val f = folder(folder)
    val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
    if (msgs.isEmpty()) return
    f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
    if (connectedStore().hasCapability("UIDPLUS")) f.expunge(msgs) else f.expunge()
  }

  // ── MAIL SENDING ────────────────────────────────────────────────────────

  /** Envia pelo SMTP e, se [saveCopy], guarda uma cópia na pasta de enviados. */
  suspend fun send(o: Outgoing, saveCopy: Boolean = true) {
    val msg = withContext(Dispatchers.IO) { buildMessage(o) }

    // Fora do Gmail, grava uma cópia na pasta de enviados.
    if (saveCopy &&
        !config.smtp.host.endsWith("gmail.com") && !config.smtp.host.endsWith("googlemail.com"))
      // Errors saving the copy are swallowed. The message has already been sent.
      runCatching { imap {
        val sent = special(Role.SENT) ?: return@imap
        // Flagged seen so the saved copy appears as read in the sent folder.
        msg.setFlag(Flags.Flag.SEEN, true)
        connectedStore().getFolder(sent).appendMessages(arrayOf(msg))
      } }
  }

  internal fun buildBody(o: Outgoing): MimeMultipart {
    // The plain part comes first. In multipart/alternative the last part is the preferred one, so
    // the HTML wins in readers that support it.
    val alt = MimeMultipart("alternative").apply {
      addBodyPart(MimeBodyPart().apply {
        setText(o.body, "UTF-8")
      })        // texto puro
      o.html?.let { html ->               // o HTML com as imagens embutidas
        val htmlPart = MimeBodyPart().apply { setText(html, "UTF-8", "html") }
        if (o.inline.isEmpty()) addBodyPart(htmlPart)
        else addBodyPart(MimeBodyPart().apply {
          setContent(MimeMultipart("related").apply {
            addBodyPart(htmlPart)
            for (img in o.inline) addBodyPart(MimeBodyPart().apply {
              dataHandler = DataHandler(ByteArrayDataSource(img.bytes, img.mime))
              // The header needs angle brackets. The HTML refers to the bare id after "cid:".
              setContentID("<${img.cid}>")
              disposition = Part.INLINE
              fileName = img.cid
            })
          })
        })
      }
    }
    if (o.attachments.isEmpty()) return alt
    // The default subtype is mixed: the alternative body first, then each attachment.
    return MimeMultipart().apply {
      addBodyPart(MimeBodyPart().apply { setContent(alt) })
      for (a in o.attachments) addBodyPart(MimeBodyPart().apply {
        // The whole attachment is held in memory.
        val bytes = a.open().use { it.readBytes() }            // lê e fecha o stream
        dataHandler = DataHandler(
          ByteArrayDataSource(bytes, a.mime.ifBlank { "application/octet-stream" }))
        // Encodes non-ASCII file names.
        fileName = MimeUtility.encodeText(a.name, "UTF-8", null)
        disposition = Part.ATTACHMENT
      })
    }
  }

  /** Fecha a pasta aberta e a conexão IMAP. */
  fun close() {
    runCatching { open?.takeIf { it.isOpen }?.close(false) }
    runCatching { store?.close() }
    // Cleared so the next call reconnects.
    open = null; store = null
  }

}

/**
 * Folders with no role, or a role not listed here, sort after these.
 */
private val ROLE_ORDER = listOf(Role.INBOX, Role.DRAFTS, Role.SENT, Role.ARCHIVE, Role.JUNK, Role.TRASH)

/** Monta a árvore de pastas (pastas especiais primeiro, depois alfabético). Define pai, profundidade e se tem filhas. */
fun folderTree(raw: List<MailFolder>, separators: Map<String, Char>): List<MailFolder> {
    val known = raw.map { it.fullName }.toSet()
    val withParent = raw.map { it.copy(parent = parentOf(separators, known, it)) }
    val byParent = withParent.groupBy { it.parent }
    val cmp = compareBy<MailFolder>(
        { it.role?.let { r -> ROLE_ORDER.indexOf(r) }?.takeIf { i -> i >= 0 } ?: ROLE_ORDER.size },
        { it.name.lowercase() },
    )
    val out = mutableListOf<MailFolder>()
    // Depth-first: each folder is emitted right before its subtree, so the flat list reads as an
    // indented tree.
    fun visit(parent: String?, depth: Int) {
        for (f in (byParent[parent] ?: emptyList()).sortedWith(cmp)) {
            val hasChildren = !byParent[f.fullName].isNullOrEmpty()
            out += f.copy(depth = depth, hasChildren = hasChildren)
            visit(f.fullName, depth + 1)
        }
    }
    visit(null, 0)
    return out
}

private fun parentOf(separators: Map<String, Char>, known: Set<String>, f: MailFolder): String? {
    val delim = separators[f.fullName] ?: return null
    // Missing levels are skipped: for "a/b/c" with only "a" known, the parent is "a".
    var p = f.fullName.substringBeforeLast(delim, "")
    // Sobe pelos prefixos até achar uma pasta existente.
    while (p.isNotEmpty()) {
        if (p in known) return p            // pai real existe
        p = p.substringBeforeLast(delim, "")
    }
    return null                             // nenhum pai conhecido → exibe como raiz
}

/** Message-IDs presentes num cabeçalho (In-Reply-To/References). */
fun parseIds(header: String?): List<String> =
    header?.let {
        // Lowercased so IDs differing only in case count once.
        MSG_ID.findAll(it).map { m -> m.value.lowercase() }.distinct().toList()
    }.orEmpty()

/**
 * Matches an angle-bracketed token with no spaces or inner brackets, e.g. "<x@y>".
 */
val MSG_ID = Regex("<[^<>\\s]+>")
