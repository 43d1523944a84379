package br.com.weltedex.mail

/**
 * Separate settings for reading (IMAP) and sending (SMTP).
 */
data class MailConfig(
    val imap: ServerConfig,
    val smtp: ServerConfig,
    /** Indica se a configuração foi adivinhada. */
    val guessed: Boolean = false,
)
