package br.com.weltedex.mail

/** What the composer produces. */
data class Outgoing(
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val inReplyTo: String? = null,
    val references: String? = null,
    val attachments: List<OutgoingAttachment> = emptyList(),
    val html: String? = null,
    val inline: List<InlineImage> = emptyList(),
)
