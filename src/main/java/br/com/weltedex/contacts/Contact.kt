/*
 * Holds one address-book entry with a random UUID id by default; `display` falls back to the email
 * when the name is blank.
 */
package br.com.weltedex.contacts

import br.com.weltedex.mail.Person
import java.util.UUID

data class Contact(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val email: String,
    val phone: String = "",
    val company: String = "",
    val collected: Boolean = false,
) {
    val display: String get() = name.ifBlank { email }
    fun address(): String = Person(name, email).toString()
}
