/*
 * Describes one external calendar feed: its id, label, URL and colour value.
 */
package br.com.weltedex.data

data class IcsLink(val id: Long, val name: String, val url: String, val color: Int)
