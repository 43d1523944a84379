package br.com.weltedex.ui

import br.com.weltedex.mail.AttachmentInfo

/** Ações sobre anexos: abrir e salvar. */
class AttachmentActions(
    val open: (AttachmentInfo) -> Unit,
    val save: (AttachmentInfo) -> Unit,
)
