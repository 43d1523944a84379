package br.com.weltedex.mail

/**
 * Agrupa mensagens em conversas pelos cabeçalhos Message-ID, In-Reply-To e References.
 * Cópias da mesma mensagem (mesmo Message-ID) ficam com a da pasta principal; só são
 * mantidas as conversas com alguma mensagem da pasta principal, da mais recente à mais antiga.
 */
fun buildConversations(messages: List<MessageSummary>, primaryFolder: String): List<Conversation> {
    val parent = HashMap<String, String>()
    val duplicates = messages.groupBy { it.messageId ?: it.key }
        .values
        .map { group -> group.firstOrNull { it.folder == primaryFolder } ?: group.first() }

    fun add(id: String) {
        parent.putIfAbsent(id, id)
    }

    fun find(value: String): String {
        var root = value
        while (parent[root] != null && parent[root] != root) root = parent[root]!!
        var current = value
        while (parent[current] != null && parent[current] != root) {
            val next = parent[current]!!
            parent[current] = root
            current = next
        }
        return root
    }

    fun union(a: String, b: String) {
        add(a)
        add(b)
        val ra = find(a)
        val rb = find(b)
        if (ra != rb) parent[ra] = rb
    }

    for (message in duplicates) {
        val node = "m:${message.key}"
        add(node)
        message.messageId?.let { union(node, "id:$it") }
        for (ref in message.references + listOfNotNull(message.inReplyTo)) {
            union(node, "id:$ref")
        }
    }

    return duplicates
        .groupBy { message -> find("m:${message.key}") }
        .values
        .filter { group -> group.any { it.folder == primaryFolder } }
        .map { group ->
            val sorted = group.sortedBy { it.date?.time ?: 0L }
            Conversation(sorted.first(), sorted.drop(1))
        }
        .sortedByDescending { it.latestDate?.time ?: 0L }
}
