package br.com.weltedex.ui

/**
 * Executa a operação, mostra a mensagem de conclusão, desconta um do total
 * quando [idx] >= 0 e atualiza as pastas.
 */
internal suspend fun MailViewModel.removeWithDone(
    op: suspend () -> Unit, done: String, idx: Int,
) {
    op()
    message = done
    // A negative idx leaves total unchanged, and the count never drops below zero.
    if (idx >= 0) total = (total - 1).coerceAtLeast(0)
    refreshFolders()
}
