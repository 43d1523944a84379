/*
 * Represents one event instance and expands it into the dates it covers, capped at 62, so the
 * month grid can place it under each day.
 */
package br.com.weltedex.calendar

import java.time.LocalDate
import java.time.LocalDateTime

/** Uma instância de evento do calendário. */
data class CalEvent(
    val eventId: Long,
    val calendarId: Long,
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
    val location: String,
    val description: String,
    val color: Int,
) {
    /** Dias cobertos pelo evento (no máximo 62). */
    fun days(): List<LocalDate> {
        val first = start.toLocalDate()
        // End is exclusive. All-day events stop the day before end, and timed events stop one
        // nanosecond earlier, so an event running 22:00 to 00:00 stays on its start day only.
        val last = if (allDay) end.toLocalDate().minusDays(1) else end.minusNanos(1).toLocalDate()
        val safeLast = if (last.isBefore(first)) first else last
        return generateSequence(first) { it.plusDays(1) }
            .takeWhile { !it.isAfter(safeLast) }
            .take(62)
            .toList()
    }
}
