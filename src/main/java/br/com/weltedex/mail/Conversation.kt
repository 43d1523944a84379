/*
 * Groups a root message with its replies and derives the newest message, unread count and key from
 * them.
 */
package br.com.weltedex.mail

import java.util.Date

data class Conversation(val root: MessageSummary, val replies: List<MessageSummary>) {
    val all: List<MessageSummary> get() = listOf(root) + replies
    /**
     * Undated messages count as time 0, and on a tie the first in the list wins, so root comes
     * first.
     */
    val latest: MessageSummary get() = all.maxByOrNull { it.date?.time ?: 0L } ?: root
    val latestDate: Date? get() = latest.date
    val unread: Int get() = all.count { !it.seen }
    val key: String get() = root.key
}
