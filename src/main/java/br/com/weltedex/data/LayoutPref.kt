/*
 * Lists the two layout options, classic and vertical, as enum constants.
 */
package br.com.weltedex.data

enum class LayoutPref { CLASSIC, VERTICAL }
