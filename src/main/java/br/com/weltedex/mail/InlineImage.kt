package br.com.weltedex.mail

/** Imagem embutida no corpo, identificada pelo cid. */
class InlineImage(val cid: String, val mime: String, val bytes: ByteArray)
