package br.com.weltedex.mail

import java.util.Date

/**
 * Resumo de uma mensagem. O par (pasta, uid) identifica a mensagem; [key]
 * combina os dois numa única chave.
 */
data class MessageSummary(
    val uid: Long,
    val from: Person?,
    val to: List<Person>,
    val subject: String,
    val date: Date?,
    val seen: Boolean,
    val flagged: Boolean,
    val hasAttachments: Boolean,
    val folder: String = "",
    val messageId: String? = null,
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
){
    /**
     * Folder "INBOX" with uid 42 gives "INBOX|42"; uid has no '|', so split at the last one.
     */
    val key: String get() = "$folder|$uid"
}
