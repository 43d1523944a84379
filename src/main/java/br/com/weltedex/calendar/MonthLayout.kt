package br.com.weltedex.calendar

import java.time.LocalDate

private data class Piece(
    val e: CalEvent, val s: Int, val t: Int,
    val left: Boolean, val right: Boolean, val multi: Boolean
)

/**
 * Empilha os eventos de uma semana (7 datas) em faixas sem sobreposição.
 * Devolve um segmento por (evento × semana) — eventos que atravessam semanas
 * viram segmentos separados.
 */
fun layoutWeek(week: List<LocalDate>, events: List<CalEvent>): List<Segment> {
    /**
     * Columns 0..6 index into this list, and each lane is a 7-wide array.
     */
    require(week.size == 7)
    val ws = week.first()
    val we = week.last()
    val pieces = events.mapNotNull { e ->
        val days = e.days()
        val a = days.first()
        val b = days.last()
        if (b.isBefore(ws) || a.isAfter(we)) return@mapNotNull null
        // Parts outside the week are clipped to column 0 or 6, with left/right set.
        val s = if (a.isBefore(ws)) 0 else week.indexOf(a)
        val t = if (b.isAfter(we)) 6 else week.indexOf(b)
        // All-day events count as multi even when they cover a single date.
        Piece(e, s, t, a.isBefore(ws), b.isAfter(we), e.allDay || days.size > 1)
    }.sortedWith(
        compareBy<Piece> { !it.multi } // barras de vários dias primeiro
            .thenBy { it.s }
            .thenByDescending { it.t - it.s } // mais longas antes
            .thenBy { it.e.start }
            .thenBy { it.e.title }
    )
    val lanes = mutableListOf<BooleanArray>()
    return pieces.map { p ->
        var lane = lanes.indexOfFirst { lane -> (p.s..p.t).none { lane[it] } }
        if (lane < 0) {
            lanes += BooleanArray(7)
            lane = lanes.lastIndex
        }
        for (c in p.s..p.t) lanes[lane][c] = true
        Segment(p.e, p.s, p.t, lane, p.left, p.right)
    }
}
