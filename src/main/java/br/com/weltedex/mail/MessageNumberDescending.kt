/*
 * Orders messages by message number, highest first, by swapping the operands.
 */
package br.com.weltedex.mail

import jakarta.mail.Message

private object MessageNumberDescending : Comparator<Message> {
    override fun compare(a: Message, b: Message) = b.messageNumber.compareTo(a.messageNumber)
}
