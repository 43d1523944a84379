package br.com.weltedex.mail

import java.io.InputStream

/** A file to attach. [open] opens a stream over its content. */
class OutgoingAttachment(val name: String, val mime: String, val size: Long, val open: () -> InputStream)
