package br.com.weltedex.calendar

/** Um pedaço de evento destinado a uma célula+faixa (linha de barra). */
data class Segment(
    val event: CalEvent,
    val startCol: Int,
    val endCol: Int,
    val lane: Int,
    val continuesLeft: Boolean,
    val continuesRight: Boolean,
) {
    /**
     * A bar when all-day, multi-column, or continuing past either edge.
     */
    val isBar: Boolean get() = event.allDay || endCol > startCol || continuesLeft || continuesRight
}
