package br.com.weltedex.calendar

import java.time.LocalDate
import java.time.YearMonth
import java.util.LinkedHashMap

/** 42 dias (6 semanas) cobrindo o mês, começando no domingo. Puro, sem Android. */
fun monthGrid(month: YearMonth): List<LocalDate> {
    val first = month.atDay(1)
    // dayOfWeek is 1 (Monday) to 7 (Sunday), and % 7 makes Sunday 0. A month starting on Wednesday
    // (3) steps back 3 days.
    val start = first.minusDays((first.dayOfWeek.value % 7).toLong()) // domingo
    return List(42) { start.plusDays(it.toLong()) }
}

/** Agrupa eventos por dia (uma entrada por dia coberto). Puro, sem Android. */
fun eventsByDay(events: List<CalEvent>): Map<LocalDate, List<CalEvent>> {
    val map = LinkedHashMap<LocalDate, MutableList<CalEvent>>()
    // All-day events come first, then by start. Each day's list keeps this order.
    for (event in events.sortedWith(compareBy({ !it.allDay }, { it.start }))) {
        for (day in event.days()) map.getOrPut(day) { mutableListOf() }.add(event)
    }
    return map
}
