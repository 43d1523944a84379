/*
 * Carries a readable message and, optionally, the underlying failure as cause.
 */
package br.com.weltedex.mail

class MailException(message: String, cause: Throwable? = null) : Exception(message, cause)
