/*
 * Merges contact lists and ranks autocomplete matches. `mergeContacts` returns the merged list,
 * sorted by display name, together with the number of new entries; `suggest` scores each contact
 * against a query and keeps the best few.
 */
package br.com.weltedex.contacts

/** Mescla incoming em existing deduplicando por e-mail (case-insensitive). */
fun mergeContacts(existing: List<Contact>, incoming: List<Contact>): Pair<List<Contact>, Int> {
    val out = existing.toMutableList()
    var added = 0
    for (c in incoming) {
        val email = c.email.trim().lowercase()
        // Entries whose trimmed, lowercased email lacks one `@` followed by a dotted domain, or
        // contains spaces, are skipped silently.
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) continue
        val i = out.indexOfFirst { it.email.equals(email, ignoreCase = true) }
        if (i < 0) { out.add(c.copy(email = email)); added++ }
        else {
            val x = out[i]
            // Non-blank existing fields win, and `collected` stays true only if both copies are
            // collected, so merging never marks a manual entry as collected.
            out[i] = x.copy(
                name = x.name.ifBlank { c.name },
                phone = x.phone.ifBlank { c.phone },
                company = x.company.ifBlank { c.company },
                collected = x.collected && c.collected,
            )
        }
    }
    out.sortBy { it.display.lowercase() }
    return out to added
}

/** Sugestões para autocompletar: nome e e-mail. */
fun suggest(all: List<Contact>, query: String, exclude: Set<String> = emptySet(), limit: Int = 6): List<Contact> {
    val q = query.trim().lowercase();
    if (q.isEmpty()) return emptyList()
    return all.filter { it.email.lowercase() !in exclude }
        .mapNotNull { c ->
            val nm = c.name.lowercase(); val em = c.email.lowercase()
            val score = when {
                nm.startsWith(q) || em.startsWith(q) -> 0
                nm.split(' ', '.', '-').any { it.startsWith(q) } -> 1
                em.substringAfter('@').startsWith(q) -> 2
                nm.contains(q) || em.contains(q) -> 3
                else -> null
            }
            score?.let { it to c }
        }
        .sortedWith(compareBy({ it.first }, { it.second.collected }, { it.second.display.lowercase() }))
        .take(limit)
        .map { it.second }
}
