/*
 * Turns a user-entered calendar address into an https URL, downloads the ICS text, and expands its
 * events into CalEvent occurrences inside a date window. The usual order is normalizeUrl, then
 * fetch, then parse. parse walks every calendar in the text and first collects the occurrences
 * that have been overridden. It then expands each master event and uses lengthMs, key and toEvent
 * to measure, filter and build every occurrence.
 */
package br.com.weltedex.calendar

import biweekly.Biweekly
import biweekly.component.VEvent
import biweekly.util.ICalDate
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/**
 * Lê agendas ICS (https://, webcal:// ou o e-mail de uma agenda aberta do Google)
 * e entrega eventos de uma janela de datas, já desdobrando a recorrência.
 */
object IcsCalendar {

    /**
     * Size cap of 15 MiB (15,728,640 bytes) on the downloaded body, checked after each chunk is
     * read.
     */
    private const val MAX_BYTES = 15 * 1024 * 1024

    /** Normaliza o que o usuário informar para uma URL https buscável. */
    fun normalizeUrl(input: String): String? {
        val url = input.trim()
        // Empty or unrecognized input yields null, so callers must handle a missing URL.
        return when {
            url.isEmpty() -> null
            url.startsWith("webcal://", ignoreCase = true) -> "https://${url.substring(9)}"
            url.startsWith("https://", ignoreCase = true) -> url
            // Plain http is upgraded by dropping the 7-character prefix and prepending https.
            url.startsWith("http://", ignoreCase = true) -> "https://${url.substring(7)}"
            // Endereço de e-mail de uma agenda aberta do Google -> feed ICS público
            url.matches(Regex("^[^\\s/@:]+@[^\\s/@:]+\\.[^\\s/@:]+$")) ->
                "https://calendar.google.com/calendar/ical/" +
                    URLEncoder.encode(url, "UTF-8") + "/public/basic.ics"
            else -> null
        }
    }

    /** Baixa o conteúdo ICS (endereços públicos da web). Lança com mensagem amigável. */
    fun fetch(url: String): String {
        // The cast holds for the https URLs that normalizeUrl produces.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "text/calendar, */*;q=0.5")
        conn.setRequestProperty("User-Agent", "WelteDex")
        conn.useCaches = false
        try {
            // Reading responseCode sends the request; every status other than 200 throws
            // IllegalStateException through error with a readable message.
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {}
                401, 403, 404 -> error(
                    "o link não abriu (erro $code). Confira se é o endereço secreto ou se a agenda é pública"
                )
                else -> error("o servidor respondeu $code")
            }
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Checked after every write, so the download stops once the buffer passes
                    // MAX_BYTES, overshooting by at most one 64 KiB read.
                    if (out.size() > MAX_BYTES) error("arquivo de agenda grande demais")
                }
            }
            val text = String(out.toByteArray(), Charsets.UTF_8)
            // Rejects bodies such as HTML login pages that lack a VCALENDAR block.
            if (!text.contains("BEGIN:VCALENDAR")) error("o link não é de uma agenda ICS")
            return text
        } finally {
            // Runs on both success and failure, so the connection is released even when error
            // throws.
            conn.disconnect()
        }
    }

    /**
     * Converte o texto ICS em eventos no intervalo [from, to) — datas exclusivas.
     * Desdobra a recorrência e pula ocorrências substituídas por um evento com RECURRENCE-ID.
     */
    fun parse(
        text: String,
        calendarId: Long,
        color: Int,
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<CalEvent> {
        val out = mutableListOf<CalEvent>()
        val windowStart = from.atStartOfDay(zone).toInstant()
        // The window is [from, to) at local midnights in zone; for example, from May 1 to May 8
        // covers seven days.
        val windowEnd = to.atStartOfDay(zone).toInstant()
        for (ical in Biweekly.parse(text).all()) {
            val events = ical.events
            // Collects the uid|recurrence-id keys of events that replace one occurrence of a
            // series. It is built before the loop, so their position in the file does not matter.
            val overridden = events
                .filter { it.recurrenceId?.value != null && it.uid?.value != null }
                .map { ev -> key(ev.uid.value, ev.recurrenceId.value) }
                .toSet()
            for (ev in events) {
                if (ev.status?.isCancelled == true) continue
                val dtStart = ev.dateStart ?: continue
                val startRaw = dtStart.value ?: continue
                // A date-only DTSTART marks an all-day event.
                val allDay = !startRaw.hasTime()
                val duration = lengthMs(ev, startRaw, allDay)
                val tzInfo = ical.timezoneInfo.getTimezone(ev.dateStart)
                // Falls back to the JVM default zone for all-day events and to the zone argument
                // for timed ones.
                val tz = tzInfo?.timeZone
                    ?: if (allDay) TimeZone.getDefault()
                    else TimeZone.getTimeZone(zone)

                // RDATE alone makes an event repeat too.
                val recurs = (ev.recurrenceRule != null || ev.recurrenceDates.isNotEmpty()) && ev.recurrenceId?.value == null

                val occurrences: Sequence<Date> = when {
                    recurs -> {
                        val iter = ev.getDateIterator(tz)
                        // recua a duração e mais um dia p/ pegar ocorrências que atravessam o início
                        iter.advanceTo(Date(windowStart.toEpochMilli() - duration - 24L * 3600_000))
                        // Lazy and capped at 2000 dates, which bounds rules with no end.
                        val dates = generateSequence { if (iter.hasNext()) iter.next() else null }.take(2000)
                        // With RDATE alone the iterator leaves out DTSTART, the first occurrence.
                        if (ev.recurrenceRule != null) dates else (dates + startRaw).distinctBy { it.time }.sortedBy { it.time }
                    }
                    else -> sequenceOf(startRaw)
                }
                for (occStart in occurrences) {
                    val startMs = occStart.time
                    if (startMs >= windowEnd.toEpochMilli()) break // ordem crescente: fim alcançado
                    // maxOf(duration, 1) keeps a zero-length event that starts exactly at
                    // windowStart, while an event ending exactly there is dropped.
                    if (startMs + maxOf(duration, 1L) <= windowStart.toEpochMilli()) continue
                    if (recurs && ev.uid?.value != null &&
                        key(ev.uid.value, ICalDate(occStart, !allDay)) in overridden
                    ) continue // substituída por um evento com RECURRENCE-ID
                    out += toEvent(ev, calendarId, color, occStart, duration, allDay, zone)
                }
            }
        }
        // Merges the occurrences of every event and calendar into one start-ordered list.
        return out.sortedBy { it.start }
    }

    private fun key(uid: String, d: ICalDate): String {
        // Timed values are keyed by epoch millis (uid "abc" at 1000 ms gives "abc|1000");
        // date-only values are keyed by their local date in the system zone.
        val part = if (d.hasTime()) d.time.toString()
        else d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString()
        return "$uid|$part"
    }

    private fun lengthMs(ev: VEvent, start: ICalDate, allDay: Boolean): Long {
        val end = ev.dateEnd?.value
        // DTEND wins and is clamped to zero; otherwise DURATION is used; otherwise the event lasts
        // one day if all-day and zero if timed.
        if (end != null) return maxOf(0L, end.time - start.time)
        ev.duration?.value?.let { return it.toMillis() }
        return if (allDay) 24L * 3600_000 else 0L
    }

    private fun toEvent(
        ev: VEvent, calendarId: Long, color: Int, start: Date,
        duration: Long, allDay: Boolean, zone: ZoneId
    ): CalEvent {
        val s: LocalDateTime
        val e: LocalDateTime
        if (allDay) {
            val sd = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
            // Rounds to whole days, with a minimum of one: 47 hours gives 2 days, and a 23-hour
            // day at a clock change still gives 1. The end is an exclusive midnight.
            val days = maxOf(1L, Math.round(duration / (24.0 * 3600_000)))
            s = sd.atStartOfDay()
            e = sd.plusDays(days).atStartOfDay()
        } else {
            // Timed occurrences are shown in zone, not in the event's own time zone.
            s = LocalDateTime.ofInstant(Instant.ofEpochMilli(start.time), zone)
            e = LocalDateTime.ofInstant(Instant.ofEpochMilli(start.time + duration), zone)
        }
        // Without a UID, the summary plus start stands in. Hashing uid plus start gives each
        // occurrence of a series its own eventId.
        val uid = ev.uid?.value ?: ("${ev.summary?.value}" + s)
        return CalEvent(
            eventId = (uid + s).hashCode().toLong(),
            calendarId = calendarId,
            title = ev.summary?.value?.takeIf { it.isNotBlank() } ?: "(sem título)",
            start = s,
            end = e,
            allDay = allDay,
            location = ev.location?.value.orEmpty(),
            description = ev.description?.value.orEmpty(),
            color = color
        )
    }
}
