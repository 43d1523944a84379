package br.com.weltedex.ui

import br.com.weltedex.mail.MessageSummary
import jakarta.mail.Flags

/** Sets/clears a flag on selected messages; refreshes folders on read changes. */
suspend fun bulkSetFlag(byFolder: Map<String, List<MessageSummary>>, flag: Flags.Flag, model: MailViewModel, on: Boolean) {
    byFolder.forEach { (f, ms) -> model.client!!.setFlag(f, ms.map { it.uid }, flag, on) }
    // Only read-state changes affect unread counts, so other flags skip the folder refresh.
    if (flag == Flags.Flag.SEEN) model.refreshFolders()
}
