/*
 * Immutable draft that is changed by copy. Text fields start empty, reply headers start null and
 * attachments start as an empty list.
 */
package br.com.weltedex.ui

data class Draft(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    // Cabeçalhos de resposta: preservam o encadeamento (In-Reply-To/References).
    val inReplyTo: String? = null,
    val references: String? = null,
    val attachments: List<DraftAttachment> = emptyList(),
)
