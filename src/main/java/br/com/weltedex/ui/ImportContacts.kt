package br.com.weltedex.ui

import android.net.Uri

import br.com.weltedex.contacts.Contact
import br.com.weltedex.contacts.ContactFiles

import java.io.IOException

/** Reads contacts from the file at [uri]. Throws if it can't be read or is too large. */
fun importContacts(model: MailViewModel, uri: Uri): List<Contact> {
    // A null stream from the resolver becomes an IOException.
    val bytes = model.app.contentResolver.openInputStream(uri)?.use {
        // Anything over 20,000,000 bytes is rejected before parsing, and without being read whole.
        it.readNBytesCompat(20_000_000) ?: throw IOException("Arquivo grande demais (máx. 20 MB)")
    } ?: throw IOException("Não foi possível ler o arquivo")
    return ContactFiles.parse(String(bytes, Charsets.UTF_8))
}
