package br.com.weltedex.mail

import java.net.HttpURLConnection
import java.net.URL
import org.xbill.DNS.Lookup
import org.xbill.DNS.MXRecord
import org.xbill.DNS.Type

/**
 * Descoberta automática de servidores (modelo ISPDB): consulta
 * `autoconfig.thunderbird.net/v1.1/<domínio>` e, se não achar, tenta os
 * domínios derivados do registro MX do domínio. Bloqueante.
 */
object AutoConfig {

    /** Monta a configuração a partir de um XML ISPDB (servidor IMAP de entrada e SMTP de saída). */
    fun parseIspdb(xml: String, email: String): MailConfig? {
        val imap = pick(xml, "incomingServer", "imap", email) ?: return null
        val smtp = pick(xml, "outgoingServer", "smtp", email) ?: return null
        return MailConfig(imap, smtp)
    }

    /** Escolhe o primeiro servidor válido do tipo dado, preferindo SSL. */
    private fun pick(xml: String, tag: String, type: String, email: String): ServerConfig? {
        // The type attribute must come right after the tag name. The lazy body matches each server
        // block on its own.
        val re = Regex("<$tag\\s+type=\"$type\"\\s*>([\\s\\S]*?)</$tag>")
        val servers = re.findAll(xml).map { it.groupValues[1] }.mapNotNull { b ->
            fun v(k: String) = Regex("<$k>\\s*([^<]*?)\\s*</$k>").find(b)?.groupValues?.get(1)
            // Any other socketType, or none, drops the server.
            val sec = when (v("socketType")?.uppercase()) {
                "SSL" -> Security.SSL
                "STARTTLS" -> Security.STARTTLS
                else -> return@mapNotNull null
            }
            val host = v("hostname")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val port = v("port")?.toIntOrNull() ?: return@mapNotNull null
            // A missing username defaults to the full address.
            val user = v("username") ?: "%EMAILADDRESS%"
            ServerConfig(host.fill(email), port, sec, user.fill(email))
        }.toList()
        // An SSL server wins. Otherwise the first STARTTLS one in document order is used, or null
        // if none is valid.
        return servers.firstOrNull { it.security == Security.SSL } ?: servers.firstOrNull()
    }

    /**
     * Without '@', both the local part and the domain become the whole string.
     */
    private fun String.fill(email: String): String = this
        .replace("%EMAILADDRESS%", email)
        .replace("%EMAILLOCALPART%", email.substringBefore('@'))
        .replace("%EMAILDOMAIN%", email.substringAfter('@'))

    /** Sufixos candidatos a partir de um host MX (ex.: aspmx.l.google.com → l.google.com, google.com). */
    fun mxCandidates(mx: String): List<String> {
        // A trailing root dot and empty labels are dropped. For example, "mx.example.com." yields
        // only example.com.
        val parts = mx.trimEnd('.').lowercase().split('.').filter { it.isNotEmpty() }
        val out = mutableListOf<String>()
        if (parts.size >= 4) out.add(parts.takeLast(3).joinToString(".")) // l.google.com
        if (parts.size >= 2) out.add(parts.takeLast(2).joinToString("."))  // google.com
        return out.distinct()
    }

    fun isValidEmail(email: String): Boolean =
        Regex("^[^@\\s]+@[a-z0-9.-]+\\.[a-z]{2,}$").matches(email.trim().lowercase())

    /** Consulta o ISPDB do domínio e, se vazio, o dos domínios do MX; por fim usa imap./smtp. do domínio. */
    fun discover(email: String): MailConfig {
        // Lowercased so it compares equal to the lowercased MX candidates.
        val addr = email.trim().lowercase()
        val domain = addr.substringAfter('@')
        fetchIspdb(domain, addr)?.let { return it }
        val mx = lookupMx(domain)
        if (mx != null) {
            for (cand in mxCandidates(mx)) {
                // This domain was already queried above.
                if (cand == domain) continue
                fetchIspdb(cand, addr)?.let { return it }
            }
        }
        // The guessed servers use ports 993 and 465 with SSL and log in with the full address.
        // guessed marks the result as a guess.
        return MailConfig(
            imap = ServerConfig("imap.$domain", 993, Security.SSL, addr),
            smtp = ServerConfig("smtp.$domain", 465, Security.SSL, addr),
            guessed = true,
        )
    }

    /**
     * Any error, such as a timeout or bad XML, gives null so discover tries the next option.
     */
    private fun fetchIspdb(domain: String, email: String): MailConfig? = runCatching {
        val url = URL("https://autoconfig.thunderbird.net/v1.1/$domain")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode != 200) null
            else parseIspdb(conn.inputStream.bufferedReader().readText(), email)
        } finally { conn.disconnect() }
    }.getOrNull()

    /** Host do registro MX de menor prioridade, ou null. */
    private fun lookupMx(domain: String): String? = runCatching {
        val r = Lookup(domain, Type.MX).run()
        // A lower priority value means a preferred MX. toString(true) omits the trailing dot.
        r?.filterIsInstance<MXRecord>()
            ?.minByOrNull { it.priority }?.target?.toString(true)
    }.getOrNull()
}
