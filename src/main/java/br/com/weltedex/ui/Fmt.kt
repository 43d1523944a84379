package br.com.weltedex.ui

/** Formatações que o editor aplica à seleção. */
enum class Fmt { BOLD, ITALIC, UNDERLINE, STRIKE }
