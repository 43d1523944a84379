package br.com.weltedex.mail

/** A person from a message header: display name + email. */
data class Person(val name: String, val email: String) {
    val display: String get() = if (name.isBlank()) email else name
    override fun toString(): String =
        if (name.isBlank()) email
        else if (name.any { it in "()<>[]:;@\\,.\"" }) "\"${name.replace("\\", "").replace("\"", "'")}\" <$email>"
        else "$name <$email>"
}
