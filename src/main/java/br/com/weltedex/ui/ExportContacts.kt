package br.com.weltedex.ui

import android.net.Uri

import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactFiles

import java.io.IOException

/** Writes contacts as vCard to the file at [uri]. */
fun exportContacts(model: MailViewModel, uri: Uri, list: List<Contact>) {
    val out = model.app.contentResolver.openOutputStream(uri) ?: throw IOException("Não foi possível gravar o arquivo")
    // Encoded as UTF-8; use closes the stream even if writing throws.
    out.use { it.write(ContactFiles.toVcf(list).toByteArray(Charsets.UTF_8)) }
}
