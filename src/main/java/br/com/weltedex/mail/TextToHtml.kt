package br.com.weltedex.mail

/**
 * Converts a plain-text body to simple HTML.
 *
 * Quote runs of '>'-prefixed lines (nested allowed) are wrapped in <blockquote> elements,
 * one level per '>' marker, and the whole body is wrapped in <div class="pt">.
 */
object TextToHtml {
    private val URL = Regex("""https?://[^\s<>"]*[^\s<>".,;:!?)\]']""")

    fun escape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")

    private fun linkify(line: String): String {
        val out = StringBuilder()
        var last = 0
        for (m in URL.findAll(line)) {
            out.append(escape(line.substring(last, m.range.first)))
            val u = escape(m.value)
            out.append("<a href=\"").append(u).append("\">").append(u).append("</a>")
            last = m.range.last + 1
        }
        out.append(escape(line.substring(last)))
        return out.toString()
    }

    /** Quote nesting depth: leading '>' characters (spaces allowed only between quote chars). */
    private fun depth(line: String): Int {
        var d = 0
        var i = 0
        while (i < line.length && (line[i] == '>' || (line[i] == ' ' && d > 0 && i + 1 < line.length && line[i + 1] == '>'))) {
            if (line[i] == '>') d++
            i++
        }
        return d
    }

    /** Strip [d] leading '>' markers and one following space from a line. */
    private fun strip(line: String, d: Int): String {
        var s = line
        repeat(d) {
            s = s.trimStart(' ')
            s = s.removePrefix(">")
        }
        return s.removePrefix(" ")
    }

    fun render(text: String): String {
        val sb = StringBuilder("<div class=\"pt\">")
        var cur = 0
        for (raw in text.replace("\r\n", "\n").split('\n')) {
            val d = depth(raw)
            while (cur < d) { sb.append("<blockquote>"); cur++ }
            while (cur > d) { sb.append("</blockquote>"); cur-- }
            sb.append(linkify(strip(raw, d))).append("<br>")
        }
        while (cur > 0) { sb.append("</blockquote>"); cur-- }
        return sb.append("</div>").toString()
    }
}
