package br.com.weltedex.ui

import android.net.Uri

import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactFiles

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Reads contacts from the file at [uri]. Throws if it can't be read or is too large. */
fun importContacts(model: MailViewModel, uri: Uri): List<Contact> {
    // A null stream from the resolver becomes an IOException.
    val bytes = model.app.contentResolver.openInputStream(uri)?.use { it.readAtMost(20_000_000) }
        ?: throw IOException("Não foi possível ler o arquivo")
    // Anything over 20,000,000 bytes is rejected before parsing.
    if (bytes.size > 20_000_000) throw IOException("Arquivo grande demais (máx. 20 MB)")
    return ContactFiles.parse(String(bytes, Charsets.UTF_8))
}

/** Reads up to one buffer past [limit] bytes, so a larger file is known to be too large without being read whole. */
internal fun InputStream.readAtMost(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
    while (out.size() <= limit) out.write(buf, 0, read(buf).takeIf { it >= 0 } ?: break)
    return out.toByteArray()
}
