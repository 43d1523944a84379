/*
 * Turns the text of a contact file into Contact records and writes contacts back out as vCard 3.0.
 * parse picks the vCard reader when the text contains BEGIN:VCARD and the CSV reader otherwise.
 * parseVcf first rebuilds logical lines, then walks them with per-card state that is reset at
 * BEGIN and emitted at END. parseCsv guesses the separator from the header line, splits rows with
 * csvRows and finds the fields by matching header names. Both readers emit one lowercased-email
 * contact per distinct address, so a card or row without an address yields nothing.
 */
package br.com.weltedex.contacts

import java.io.ByteArrayOutputStream

/**
 * Lê e gera arquivos de contatos:
 *  - vCard (.vcf) — versões 2.1, 3.0 e 4.0, todas no mesmo `BEGIN:VCARD`
 *    com um campo por linha;
 *  - CSV — com cabeçalho na primeira linha.
 * Cada contato com vários e-mails vira um contato por e-mail.
 */
object ContactFiles {

    // ---------- leitura ----------

    /** vCard 2.1 (QUOTED-PRINTABLE), 3.0 ou 4.0; cartão por cartão. */
    fun parseVcf(text: String): List<Contact> {
        // Desdobra folded lines (continuação = linha que começa com espaço/tab)
        // e cola linhas quoted-printable encerradas por `=`.
        val text0 = text.replace("\r\n", "\n").replace("\r", "\n")
        val linhas = mutableListOf<String>()
        for (l in text0.split('\n')) {
            if ((l.startsWith(" ") || l.startsWith("\t")) && linhas.isNotEmpty()) {
                // A folded line loses only its first whitespace character and is appended to the
                // previous logical line; a leading space on the very first line just starts a new
                // line.
                linhas[linhas.lastIndex] = linhas.last() + l.substring(1)
            } else if (linhas.isNotEmpty() &&
                linhas.last().contains("QUOTED-PRINTABLE", true) &&
                linhas.last().endsWith("=")
            ) {
                // Quoted-printable soft break: when the previous line mentions QUOTED-PRINTABLE
                // anywhere and ends with '=', the '=' is dropped and the next raw line is glued
                // on, so "X;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" becomes "...:abcd".
                linhas[linhas.lastIndex] = linhas.last().dropLast(1) + l
            } else linhas.add(l)
        }

        val out = mutableListOf<Contact>()
        // These fields accumulate one card's values and are cleared by zerar at each BEGIN:VCARD.
        var fn = ""
        var n = ""
        var org = ""
        var tel = ""
        val emails = mutableListOf<String>()
        // Properties are only read while a BEGIN:VCARD is open, so lines between cards are
        // ignored.
        var dentro = false

        fun zerar() { fn = ""; n = ""; org = ""; tel = ""; emails.clear() }

        for (linha in linhas) {
            // Splitting at the first colon keeps later colons, such as in "mailto:", inside the
            // value.
            val dois = linha.indexOf(':')
            if (dois < 0) continue
            val chave = linha.substring(0, dois)
            val valor = linha.substring(dois + 1)
            // Parameters and group prefix are removed, so "item1.EMAIL;TYPE=INTERNET" yields
            // "EMAIL".
            val parte = chave.substringBefore(';')
                .substringAfterLast('.')   // item1.EMAIL -> EMAIL
                .uppercase()
            val qp = chave.contains("QUOTED-PRINTABLE", true)
            // Values are decoded from quoted-printable only when the property key declares it,
            // then unescaped and trimmed.
            fun v(s: String) = unescape(if (qp) decodeQp(s) else s).trim()

            when (parte) {
                "BEGIN" -> if (v(valor).equals("VCARD", true)) { dentro = true; zerar() }
                "END" -> if (v(valor).equals("VCARD", true) && dentro) {
                    // FN wins and the assembled N is the fallback; addresses that differ only in
                    // case give a single contact.
                    val nomeFinal = fn.ifBlank { n }
                    for (e in emails.distinctBy { it.lowercase() })
                        out += Contact(name = nomeFinal, email = e.lowercase(),
                            phone = tel, company = org)
                    dentro = false
                }
                else -> if (dentro) when (parte) {
                    "FN" -> fn = v(valor)
                    "N" -> {
                        // família;nome;adicionais;prefixos;sufixos -> "Nome Sobrenome"
                        val p = valor.split(';').map { v(it) }
                        // Parts are reordered as prefix, given, additional, family, suffix, so
                        // "Silva;João;;Dr.;" becomes "Dr. João Silva".
                        n = listOfNotNull(p.getOrNull(3), p.getOrNull(1),
                            p.getOrNull(2), p.getOrNull(0), p.getOrNull(4))
                            .filter { it.isNotBlank() }.joinToString(" ")
                    }
                    "EMAIL" -> if (v(valor).contains('@')) emails += v(valor).removePrefix("mailto:")
                    "TEL" -> if (tel.isBlank()) tel = v(valor)
                    // Só a primeira parte, cortando em `;` não escapado.
                    "ORG" -> org = unescape(Regex("(?<!\\\\);").split(if (qp) decodeQp(valor) else valor).first()).trim()
                }
            }
        }
        return out
    }

    /**
     * Escaped newlines become spaces so names stay on one line; the other escapes are turned back
     * into their plain characters.
     */
    private fun unescape(s: String): String =
        s.replace("\\n", " ").replace("\\N", " ")
            .replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")

    /** Desfaz o quoted-printable dos vCard 2.1 (preserva UTF-8). */
    private fun decodeQp(s: String): String {
        // Bytes are collected rather than characters so a multibyte character split over escapes
        // decodes as one, e.g. "=C3=A9" gives "é".
        val bytes = ByteArrayOutputStream()
        var i = 0
        val hex = "0123456789abcdefABCDEF"
        while (i < s.length) {
            if (s[i] == '=' && i + 2 < s.length && hex.contains(s[i + 1]) && hex.contains(s[i + 2])) {
                bytes.write(s.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Any other character, including a '=' that does not start a decodable escape, is
                // copied as its UTF-8 bytes.
                bytes.write(s[i].toString().toByteArray())
                i++
            }
        }
        return bytes.toString("UTF-8")
    }

    // ---------- escrita ----------

    /** vCard 3.0 — um cartão por contato. */
    fun toVcf(list: List<Contact>): String = buildString {
        for (c in list) {
            append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            append("FN:").append(escapeVcf(c.display)).append("\r\n")
            // The name is split on runs of whitespace, and the last word becomes the family name:
            // "Ana Maria Souza" gives "N:Souza;Ana Maria;;;", while "Ana" alone gives "N:;Ana;;;".
            val partes = c.name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val sobrenome = if (partes.size > 1) partes.last() else ""
            val nome = if (partes.size > 1) partes.dropLast(1).joinToString(" ") else partes.firstOrNull() ?: ""
            append("N:").append(escapeVcf(sobrenome)).append(";")
                .append(escapeVcf(nome)).append(";;;\r\n")
            // The address is written unescaped, unlike the other values.
            append("EMAIL;TYPE=INTERNET:").append(c.email).append("\r\n")
            // TEL and ORG lines appear only for non-blank values.
            if (c.phone.isNotBlank()) append("TEL:").append(escapeVcf(c.phone)).append("\r\n")
            if (c.company.isNotBlank()) append("ORG:").append(escapeVcf(c.company)).append("\r\n")
            append("END:VCARD\r\n")
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added by the later replacements are not
     * doubled.
     */
    private fun escapeVcf(s: String) = s.replace("\\", "\\\\").replace(",", "\\,")
        .replace(";", "\\;").replace("\n", "\\n")

    // ---------- CSV ----------

    /**
     * Entende CSVs como os do Google Contacts (colunas
     * "Name"/"E-mail 1 - Value"...) e planilhas com
     * "Nome"/"E-mail"/"Telefone". Aceita vírgula, `;` e tab como
     * separador; e-mails são reconhecidos pelo conteúdo (`@`) e um nome
     * que contém `@` é ignorado.
     */
    fun parseCsv(text: String): List<Contact> {
        // Dropping the byte-order mark keeps the first header name matchable.
        val limpo = text.removePrefix("\uFEFF")
        val primeira = limpo.lineSequence().firstOrNull() ?: ""
        // The separator is the candidate seen most often in the first line; ties go to the earlier
        // one in the list, so a line with no candidates falls back to ','.
        val sep = listOf(',', ';', '\t').maxByOrNull { primeira.count { c -> c == it } } ?: ','
        val rows = csvRows(limpo, sep)
        // Empty input or a header with no data rows gives no contacts.
        if (rows.size < 2) return emptyList()
        val header = rows[0].map { it.trim().lowercase() }
        // Returns the first column whose whole trimmed, lowercased header equals one of the names,
        // or -1.
        fun any(vararg n: String): Int = header.indexOfFirst { h -> n.any { it == h } }

        // Todas as colunas de e-mail, exceto as de tipo/rótulo.
        val emailCols = header.indices.filter {
            // Matching is by substring, so "e-mail 1 - value" is kept and "e-mail 1 - type" is
            // skipped.
            val h = header[it]
            (h.contains("mail") || h.contains("e-mail")) &&
                !h.contains("type") && !h.contains("tipo") && !h.contains("label") && !h.contains("rótulo")
        }
        val nome = any("name", "nome", "display name", "nome de exibição", "full name", "nome completo")
        val primeiroNome = any("first name", "given name", "nome", "primeiro nome")
        val nomeMeio = any("middle name", "additional name", "nome do meio")
        val sobrenome = any("last name", "family name", "sobrenome")
        // Only the first phone-like header is considered; if it is a type column, no phone is read
        // at all.
        val tel = header.indexOfFirst { it.contains("phone") || it.contains("telefone") || it.contains("celular") }
            .takeIf { it >= 0 && !header[it].contains("type") }
        val org = header.indexOfFirst {
            it.contains("company") || (it.contains("organization") && it.contains("name")) ||
                it.contains("empresa") || it == "organization 1 - name"
        }

        val out = mutableListOf<Contact>()
        for (r in rows.drop(1)) {
            // A missing cell or an index of -1 reads as an empty string.
            fun v(i: Int) = r.getOrNull(i)?.trim() ?: ""
            // A name column holding an address is treated as having no name.
            var nomeFinal = v(nome).takeIf { it.isNotBlank() && !it.contains('@') }
            // Only when first or last name columns exist is the name composed from the available
            // parts; otherwise it stays empty.
            if (nomeFinal == null && (primeiroNome >= 0 || sobrenome >= 0))
                nomeFinal = listOf(v(primeiroNome), v(nomeMeio), v(sobrenome)).filter { it.isNotBlank() }.joinToString(" ")
            // One cell may hold several addresses joined by ":::", ';' or spaces; duplicates are
            // removed ignoring case.
            val emails = emailCols
                .flatMap { v(it).split(":::", ";", " ") }
                .map { it.trim() }.filter { it.contains('@') }.distinctBy { it.lowercase() }
            for (e in emails) {
                // The phone keeps only the part before any ":::", so a multi-value cell
                // contributes its first number.
                out += Contact(
                    name = nomeFinal ?: "",
                    email = e.lowercase(),
                    phone = tel?.let { v(it) }?.substringBefore(":::")?.trim() ?: "",
                    company = if (org >= 0) v(org) else "",
                )
            }
        }
        return out
    }

    private fun csvRows(s: String, sep: Char): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val campo = StringBuilder()
        var aspas = false
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // Inside quotes, a doubled quote is a literal quote and the second one is skipped.
                aspas && c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { campo.append('"'); i++ }
                // Quote characters toggle quoted mode and are not copied into the field.
                c == '"' -> aspas = !aspas
                !aspas && c == sep -> { row.add(campo.toString()); campo.clear() }
                !aspas && (c == '\n' || c == '\r') -> {
                    // CRLF is consumed as one line break, so it does not produce an empty extra
                    // row.
                    if (c == '\r' && i + 1 < s.length && s[i + 1] == '\n') i++
                    row.add(campo.toString()); campo.clear()
                    // Rows whose cells are all blank are discarded.
                    if (row.any { it.isNotBlank() }) rows.add(row)
                    row = mutableListOf()
                }
                else -> campo.append(c)
            }
            i++
        }
        // The last row is flushed here when the text does not end with a line break.
        row.add(campo.toString())
        if (row.any { it.isNotBlank() }) rows.add(row)
        return rows
    }

    /** Detecta o formato pelo conteúdo, não pela extensão. */
    fun parse(text: String): List<Contact> =
        if (text.contains("BEGIN:VCARD", ignoreCase = true)) parseVcf(text) else parseCsv(text)
}
