/*
 * Plain record of one attachment: integer path, name, MIME type and size.
 */
package br.com.weltedex.mail

data class AttachmentInfo(
    val path: List<Int>,
    val name: String,
    val mime: String,
    val size: Int,
)
