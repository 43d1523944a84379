/*
 * Lists the two transport security modes a server setting can name.
 */
package br.com.weltedex.mail

enum class Security { SSL, STARTTLS }
