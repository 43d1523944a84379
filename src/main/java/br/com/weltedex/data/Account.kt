/*
 * Holds one mail account's address, display name, server settings and password.
 */
package br.com.weltedex.data

import br.com.weltedex.mail.MailConfig

data class Account(
    val email: String,
    val name: String,
    val config: MailConfig,
    val password: String
)
