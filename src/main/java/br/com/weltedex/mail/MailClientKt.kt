package br.com.weltedex.mail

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
