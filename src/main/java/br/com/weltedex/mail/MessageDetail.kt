package br.com.weltedex.mail

/**
 * Detalhe completo de uma mensagem. [html] é o corpo em HTML, se houver;
 * [text] é o corpo em texto puro.
 */
data class MessageDetail(
    val summary: MessageSummary,
    val cc: List<Person>,
    val replyTo: List<Person>,
    val messageId: String?,
    val references: String?,
    val html: String?,
    val text: String,
    val attachments: List<AttachmentInfo>,
)
