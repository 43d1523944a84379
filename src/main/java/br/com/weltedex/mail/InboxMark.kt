/*
 * Pairs a UID validity with a last UID, written as "validity:uid" by toString and read back by
 * parse.
 */
package br.com.weltedex.mail

data class InboxMark(val uidValidity: Long, val lastUid: Long) {
    override fun toString(): String = "$uidValidity:$lastUid"

    companion object {
        fun parse(s: String?): InboxMark? {
            val parts = s?.split(':') ?: return null
            // Needs exactly one colon: "5" or "1:2:3" gives null.
            if (parts.size != 2) return null
            val validity = parts[0].toLongOrNull() ?: return null
            val uid = parts[1].toLongOrNull() ?: return null
            return InboxMark(validity, uid)
        }
    }
}
