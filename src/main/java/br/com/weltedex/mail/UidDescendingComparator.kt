package br.com.weltedex.mail

/** Ordena por UID decrescente (mais recente primeiro). */
private object UidDescendingComparator : Comparator<MessageSummary> {
    /**
     * Arguments are swapped so the larger UID comes first.
     */
    override fun compare(a: MessageSummary, b: MessageSummary): Int = b.uid.compareTo(a.uid)
}
