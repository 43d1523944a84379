/*
 * Sends a draft. On the IO dispatcher it builds the full HTML with the optional signature, caps
 * image widths, turns referenced images into inline parts and appends the signature's plain text
 * after a "-- " line. Errors escape to the caller's launch wrapper, whose onError clears sending.
 */
package br.com.weltedex.ui

import android.content.ContentResolver
import br.com.weltedex.mail.HtmlTools
import br.com.weltedex.mail.Outgoing
import br.com.weltedex.mail.OutgoingAttachment
import br.com.weltedex.mail.Role
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailViewModel.sendDraft(
    withSignature: Boolean, draft: Draft, html: String, text: String, resolver: ContentResolver,
) {
    val sig = if (withSignature) signatureHtml() else null
    val (doc, textFinal) = withContext(Dispatchers.IO) {
        val full = HtmlTools.document(html, sig)
        val sized = HtmlTools.addImageWidths(
            full,
            widthOf = { ref -> EditorImages.size(app, ref)?.first },
            max = EditorImages.MAX_WIDTH,
        )
        HtmlTools.extractImages(sized) { ref -> EditorImages.bytes(app, ref) } to
            (text + (sig?.let { "\n\n-- \n" + MailViewModel.htmlToText(it) } ?: ""))
    }
    client!!.send(
        Outgoing(
            to = draft.to, cc = draft.cc, bcc = draft.bcc,
            subject = draft.subject,
            body = textFinal,
            inReplyTo = draft.inReplyTo,
            references = draft.references,
            attachments = draft.attachments.map { a ->
                OutgoingAttachment(a.name, a.mime, a.size) {
                    // The stream opens only when the client reads the attachment. A null stream
                    // becomes an IOException, which fails the send.
                    resolver.openInputStream(a.uri)
                        ?: throw IOException("Não foi possível ler ${a.name}")
                }
            },
            html = doc.html,
            inline = doc.images,
        ),
        saveCopy = settings.saveSent,
    )
    // Cleared only on success. The failure path is handled by send's onError.
    sending = false
    message = "Mensagem enviada"
    // Collects recipients only after the server accepted the message.
    collect(draft)
    this.draft = null
    // Reloads the list only while the Sent folder is open, so the new copy shows up.
    if (folderRole == Role.SENT) reload()
}
