/*
 * Reads the picked signature HTML through the content resolver, decodes it, sanitizes it and
 * writes it to the current account's signature file. Local image names are matched
 * case-insensitively against the other picked files and imported, and remote URLs are downloaded.
 * The returned result carries the html and the missing and downloaded counts that the caller turns
 * into its message.
 */
package br.com.weltedex.ui

import android.content.ContentResolver
import android.net.Uri
import br.com.weltedex.mail.HtmlTools
import java.io.IOException
import java.nio.charset.Charset

internal fun readSignatureFile(
    cr: ContentResolver, htmlFile: Pair<Uri, String>, model: MailViewModel,
    images: Map<String, Uri>,
): HtmlTools.Localized {
    val bytes = cr.openInputStream(htmlFile.first)?.use {
        // Files over 3,000,000 bytes are rejected, without being read whole.
        it.readNBytesCompat(3_000_000) ?: throw IOException("Arquivo grande demais para uma assinatura (máx. 3 MB)")
    } ?: throw IOException("Não foi possível ler o arquivo")
    val primary = String(bytes, Charsets.UTF_8)
    val html =
        // Se o texto não for UTF-8 válido, lê de novo como windows-1252.
        if (primary.contains('\uFFFD')) String(bytes, Charset.forName("windows-1252")) else primary
    val clean = HtmlTools.sanitizeSignature(html)
    val loc = HtmlTools.localizeImages(
        clean,
        local = { name -> images[name.lowercase()]?.let { EditorImages.import(model.app, it) } },
        remote = { url -> EditorImages.download(model.app, url) },
    )
    // Creates the signature folder, which may not exist before the first import.
    model.sigFile().parentFile?.mkdirs()
    model.sigFile().writeText(loc.html)
    return loc
}
