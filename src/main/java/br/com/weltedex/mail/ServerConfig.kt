/*
 * Holds one server's host, port, security mode and login user name.
 */
package br.com.weltedex.mail

data class ServerConfig(
    val host: String,
    val port: Int,
    val security: Security,
    val user: String,
)
