package br.com.weltedex.mail

import java.net.URLDecoder
import java.util.Base64

/**
 * Rotinas puras de HTML. O sanitizador é DENYLIST endurecida: tudo é permitido
 * exceto os vetores conhecidos de XSS/CSS-injection.
 */
object HtmlTools {

    /** Remove vetores de HTML/JS/CSS perigosos de uma assinatura editada (contexto próprio). */
    fun sanitizeSignature(html: String): String {
        var out = html.replace("\u0000", "")
        // Se veio um documento completo, use apenas o corpo para evitar head/style/title.
        out = Regex("(?is)<body[^>]*>(.*)</body>").find(out)?.groupValues?.get(1) ?: out
        // Comentários podem ocultar comandos para parsers mais antigos.
        out = Regex("(?is)<!--.*?-->").replace(out, "")
        // Remove tags inteiras de conteúdo executável/contêineres de documento.
        listOf(
            "script", "iframe", "object", "embed", "form", "noscript", "template",
            "title", "head", "svg", "math",
        ).forEach { tag ->
            out = Regex("(?is)<$tag\\b[^>]*>.*?</$tag\\s*>").replace(out, "")
            out = Regex("(?is)<$tag\\b[^>]*/?>").replace(out, "")
        }
        // Remove controles de documento residuais e campos interativos.
        out = Regex("(?is)</?(html|body|meta|link|base|input|button|textarea|select|option)\\b[^>]*>").replace(out, "")
        // Atributos de evento, HTML embutido e destinos de formulário executáveis.
        out = Regex("(?i)[\\s/](on[a-z]+|srcdoc|formaction)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").replace(out, "")
        // URLs com esquemas executáveis, com ou sem aspas/espaços em estilos inconsistentes.
        out = Regex("(?i)(href|src|background|action)\\s*=\\s*(?=[\"']?\\s*(?:javascript|vbscript|data:text|file):)(\"[^\"]*\"|'[^']*'|[^\\s>]+)")
            .replace(out, "$1=\"#\"")
        // CSS expressions/urls históricas ou modernas dentro desta assinatura.
        out = Regex("(?i)expression\\s*\\(").replace(out, "(")
        out = Regex("(?i)url\\(\\s*['\"]?\\s*javascript:[^)]*\\)").replace(out, "none")
        return out.trim()
    }

    class Extracted(val html: String, val images: List<InlineImage>)

    /**
     * Converte imagens de um HTML para partes inline referenciadas por `cid:`.
     * - `pombo-img:NOME` → usa o anexo `NOME` da mensagem (via [local]).
     * - `data:image/...;base64,...` → decodifica inline.
     * Deduplica por origem: a mesma imagem gera uma única parte e o mesmo `cid`.
     * Não avalia nada do documento — só recodifica os bytes para anexar inline.
     */
    fun extractImages(html: String, local: (String) -> Pair<String, ByteArray>?): Extracted {
        val images = mutableListOf<InlineImage>()
        val cache = LinkedHashMap<String, String>() // origem -> cid
        var seq = 0

        fun cidFor(key: String, produce: () -> Pair<String, ByteArray>?): String? {
            cache[key]?.let { return it }
            val data = produce() ?: return null
            val cid = "img${++seq}.${Integer.toHexString(key.hashCode())}@weltedex"
            images.add(InlineImage(cid, data.first, data.second))
            cache[key] = cid
            return cid
        }

        val afterLocal = Regex("""(?i)src\s*=\s*(["'])pombo-img:([A-Za-z0-9._-]+)\1""")
            .replace(html) { m ->
                val name = m.groupValues[2]
                val cid = cidFor("p:$name") { local(name) }
                if (cid != null) "src=\"cid:$cid\"" else "src=\"\""
            }

        return Extracted(
            html = Regex("""(?i)src\s*=\s*(["'])data:(image/(?:png|jpe?g|gif|webp|bmp));base64,([A-Za-z0-9+/=\s]+)\1""")
                .replace(afterLocal) { m ->
                    val b64 = m.groupValues[3].replace(Regex("\\s"), "")
                    val cid = cidFor("d:${b64.hashCode()}${b64.length}") {
                        runCatching {
                            val mime = m.groupValues[2].lowercase().replace("jpg", "jpeg")
                            mime to Base64.getDecoder().decode(b64)
                        }.getOrNull()
                    }
                    if (cid != null) "src=\"cid:$cid\"" else m.value
                },
            images = images,
        )
    }

    class Localized(val html: String, val missing: List<String>, val downloaded: Int)

    /**
     * Converte imagens remotas (`http(s)://`) e caminhos locais em `pombo-img:NOME`,
     * mantendo o HTML. Arquivos locais não resolvidos vão para `missing`.
     * Uma resposta nula não altera aquela imagem.
     */
    fun localizeImages(
        html: String,
        local: (String) -> String?,
        remote: (String) -> String?
    ): Localized {
        val missing = mutableListOf<String>()
        var downloaded = 0
        val localized = Regex("""(?i)(<img\b[^>]*?\bsrc\s*=\s*)(["'])([^"']+)\2""").replace(html) { match ->
            val src = match.groupValues[3].trim()
            val low = src.lowercase()
            if (low.startsWith("pombo-img:") || low.startsWith("data:") || low.startsWith("cid:")) {
                return@replace match.value
            }
            val name = when {
                low.startsWith("https://") || low.startsWith("http://") -> {
                    val downloadedName = remote(src)
                    if (downloadedName != null) downloaded++
                    downloadedName
                }
                else -> {
                    // A plus sign and a bare percent sign are the file name's own characters.
                    val file = URLDecoder.decode(
                        src.substringBefore('?').replace('\\', '/').substringAfterLast('/')
                            .replace("+", "%2B").replace(Regex("%(?![0-9A-Fa-f]{2})"), "%25"),
                        "UTF-8",
                    )
                    local(file).also { resolved -> if (resolved == null) missing.add(file) }
                }
            }
            if (name != null) "${match.groupValues[1]}\"pombo-img:$name\"" else match.value
        }
        return Localized(localized, missing.distinct(), downloaded)
    }

    /**
     * Adiciona `width` (limitado a [max]) a cada `<img src="pombo-img:NOME">` sem largura,
     * usando a largura conhecida por [widthOf]. Não altera tags que já têm `width` no
     * atributo ou em `style`, nem imagens cujo tamanho é desconhecido.
     */
    fun addImageWidths(html: String, widthOf: (String) -> Int?, max: Int = 600): String {
        return Regex("""(?i)<img\b[^>]*>""").replace(html) { match ->
            val tag = match.value
            if (Regex("""(?i)\bwidth\s*=""").containsMatchIn(tag) ||
                Regex("""(?i)style\s*=\s*["'][^"']*\bwidth\s*:""").containsMatchIn(tag)
            ) return@replace tag
            val name = Regex("""(?i)src\s*=\s*["']pombo-img:([A-Za-z0-9._-]+)["']""")
                .find(tag)?.groupValues?.get(1) ?: return@replace tag
            val width = widthOf(name) ?: return@replace tag
            val target = minOf(width, max)
            Regex("""(?i)<img\b""").replaceFirst(tag, "<img width=\"$target\"")
        }
    }

    /**
     * Monta um documento HTML completo com o corpo e, se houver, a assinatura.
     */
    fun document(body: String, signature: String?): String {
        return buildString {
            append("<!doctype html><html><head><meta charset=\"utf-8\"></head><body>")
            // Contêiner com a família, o tamanho e a cor de fonte padrão do corpo.
            append("<div style=\"font-family:Arial,Helvetica,sans-serif;font-size:14px;line-height:1.4;color:#15141a\">")
            append(body)
            if (!signature.isNullOrBlank()) {
                append("<br><div class=\"pombo-signature\">-- <br>")
                append(signature)
                append("</div>")
            }
            append("</div></body></html>")
        }
    }

    fun escape(s: String): String = TextToHtml.escape(s)
}
