/*
 * Runs a bulk archive, junk, delete or move on each folder's message UIDs, one client call per
 * folder, then sets a status message, lowers the open folder's total and refreshes folders.
 */
package br.com.weltedex.ui

import br.com.weltedex.mail.MessageSummary

/** Executes bulk action and sets success message + decrements total. */
suspend fun bulkApply(byFolder: Map<String, List<MessageSummary>>, model: MailViewModel, target: String?, action: MailViewModel.Bulk, list: List<MessageSummary>, n: Int) {
    byFolder.forEach { (f, ms) ->
        val uids = ms.map { it.uid }
        when (action) {
            MailViewModel.Bulk.ARCHIVE -> model.client!!.archive(f, uids)
            MailViewModel.Bulk.JUNK -> model.client!!.junk(f, uids)
            // A non-null target turns delete into a move to that folder.
            MailViewModel.Bulk.DELETE -> if (target != null) model.client!!.moveTo(f, uids, target) else model.client!!.delete(f, uids)
            else -> {}
        }
    }
    model.message = when {
        target != null -> "${MailViewModel.bulkPlural(n, "movida")} para ${model.folderName(target)}"
        action == MailViewModel.Bulk.ARCHIVE -> MailViewModel.bulkPlural(n, "arquivada")
        action == MailViewModel.Bulk.JUNK -> "${MailViewModel.bulkPlural(n, "movida")} para o lixo eletrônico"
        else -> MailViewModel.bulkPlural(n, "excluída")
    }
    // Only messages in the open folder count: total 10 with 3 of them selected gives 7, never
    // below 0.
    model.total = (model.total - list.count { it.folder == model.folder }).coerceAtLeast(0)
    model.refreshFolders()
}
