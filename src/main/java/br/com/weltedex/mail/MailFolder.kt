package br.com.weltedex.mail

/**
 * Representa uma pasta IMAP. [unread] é a contagem de mensagens não lidas.
 */
data class MailFolder(
    val fullName: String,
    val name: String,
    val role: Role?,
    val unread: Int,
    val depth: Int,
    val selectable: Boolean,
    /** Caixa pai na árvore; null se não houver. */
    val parent: String? = null,
    /** true se tiver subcaixas. */
    val hasChildren: Boolean = false,
)
