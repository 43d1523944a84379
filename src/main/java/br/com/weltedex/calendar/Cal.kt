package br.com.weltedex.calendar

/**
 * Um calendário do aparelho (só os visíveis). `isGoogle` separa os
 * da Google dos demais, pra UI poder agrupar.
 */
data class Cal(
    val id: Long,
    val name: String,
    val account: String,
    val color: Int,
    val isGoogle: Boolean,
    val isLink: Boolean = false,
)
