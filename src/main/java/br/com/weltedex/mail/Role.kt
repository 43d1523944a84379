package br.com.weltedex.mail

/** Canonical mailbox roles. */
enum class Role { INBOX, DRAFTS, SENT, ARCHIVE, JUNK, TRASH, ALL, FLAGGED }
