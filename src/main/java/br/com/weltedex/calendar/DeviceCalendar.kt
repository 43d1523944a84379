/*
 * Reads visible calendars and their event instances from the Android calendar provider, and hands
 * creating or opening events to a calendar app through intents. calendars and events run provider
 * queries on the caller's thread; CalendarModel calls them inside its IO block and catches
 * SecurityException when READ_CALENDAR is missing. The companion functions only start activities
 * and do not query the provider. events widens its query window by a day on each side and then
 * trims each instance back with CalEvent.days, so timed and all-day events are matched against the
 * same local-date range.
 */
package br.com.weltedex.calendar

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Acesso ao calendário do aparelho via CalendarContract (sem OAuth).
 * Adicionar/abrir eventos usa o app nativo (INSERT/VIEW).
 */
class DeviceCalendar(private val context: Context) {

    companion object {
        /** Cria evento no app nativo; se não houver app de agenda, cai no link do Google. */
        fun newEvent(
            context: Context,
            title: String = "",
            description: String = "",
            day: LocalDate? = null,
        ) {
            val zone = ZoneId.systemDefault()
            val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            if (title.isNotBlank()) intent.putExtra(CalendarContract.Events.TITLE, title)
            if (description.isNotBlank()) {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
            }
            // With a day, the draft defaults to 9:00 to 10:00 that day in the device time zone.
            // Otherwise the calendar app picks the time.
            if (day != null) {
                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    day.atTime(9, 0).atZone(zone).toInstant().toEpochMilli(),
                )
                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME,
                    day.atTime(10, 0).atZone(zone).toInstant().toEpochMilli(),
                )
            }
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no app able to handle ACTION_INSERT, a Google Calendar web template is
                // opened with the same title, details and day.
                val url = Uri.parse("https://calendar.google.com/calendar/render").buildUpon()
                    .appendQueryParameter("action", "TEMPLATE")
                    .apply {
                        if (title.isNotBlank()) appendQueryParameter("text", title)
                        if (description.isNotBlank()) appendQueryParameter("details", description)
                        if (day != null) {
                            // The dates value is two yyyyMMdd dates, the chosen day and the next,
                            // which the template reads as an all-day event with an exclusive end.
                            appendQueryParameter(
                                "dates",
                                "${day.toString().replace("-", "")}/" +
                                        "${day.plusDays(1).toString().replace("-", "")}",
                            )
                        }
                    }.build()
                // If nothing can open the web link either, the failure is ignored and nothing is
                // shown.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
            }
        }

        /** Abre o evento no app nativo de calendário. */
        fun openEvent(context: Context, e: CalEvent) {
            val zone = ZoneId.systemDefault()
            // All-day times are rebuilt in UTC, matching how events() read them, so the millis
            // passed back equal the provider's original begin and end.
            val zoneInfo = if (e.allDay) ZoneOffset.UTC else zone
            val intent = Intent(
                Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.eventId),
            )
                .putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    e.start.atZone(zoneInfo).toInstant().toEpochMilli(),
                )
                .putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME,
                    e.end.atZone(zoneInfo).toInstant().toEpochMilli(),
                )
            runCatching { context.startActivity(intent) }
        }
    }

    /**
     * Fetched on each use from the stored context rather than kept.
     */
    private val cr get() = context.contentResolver

    /** Calendários visíveis, agrupados por conta (Google primeiro). */
    fun calendars(): List<Cal> {
        val out = mutableListOf<Cal>()
        cr.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.ACCOUNT_TYPE,
            ),
            "${CalendarContract.Calendars.VISIBLE} = 1",
            null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection order above. A null name or account becomes
                // an empty string.
                out += Cal(
                    id = c.getLong(0), name = c.getString(1) ?: "",
                    account = c.getString(2) ?: "", color = c.getInt(3),
                    isGoogle = c.getString(4) == "com.google",
                )
            }
        }
        // Sort order: Google accounts first, then account name ignoring case, then the calendar
        // whose name equals its account, then the rest by name.
        return out.sortedWith(
            compareBy(
                { !it.isGoogle },
                { it.account.lowercase() },
                { it.name != it.account },
                { it.name.lowercase() },
            )
        )
    }

    /** Eventos que caem no intervalo [from, to), dos calendários escolhidos. */
    fun events(from: LocalDate, to: LocalDate, calendarIds: Set<Long>): List<CalEvent> {
        // With no selected calendars, no query is made and the result is empty.
        if (calendarIds.isEmpty()) return emptyList()
        val zone = ZoneId.systemDefault()
        // Both bounds are local midnights. from is included and to is excluded.
        val startMs = from.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = to.atStartOfDay(zone).toInstant().toEpochMilli()
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .apply {
                // The extra day on each side catches all-day instances, which are stored at UTC
                // midnight and can sit hours outside local-midnight bounds. The days() filter
                // below trims them back.
                ContentUris.appendId(this, startMs - 86_400_000)
                ContentUris.appendId(this, endMs + 86_400_000)
            }.build()
        // The ids are Long values joined with commas into the IN clause of the selection.
        val ids = calendarIds.joinToString(",")
        val out = mutableListOf<CalEvent>()
        cr.query(
            uri,
            arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.DISPLAY_COLOR,
            ),
            // An event without a status (NULL) is not cancelled, and NULL != 2 would leave it out.
            "${CalendarContract.Instances.CALENDAR_ID} IN ($ids) " +
                    "AND (${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS} != " +
                    "${CalendarContract.Events.STATUS_CANCELED})",
            null,
            "${CalendarContract.Instances.BEGIN} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Indexes follow the projection order, and ALL_DAY is 1 for all-day instances.
                val allDay = c.getInt(5) == 1
                // All-day instances are read in UTC so their midnight stays midnight. Read in a
                // -03:00 zone, a UTC-midnight start would show as 21:00 on the previous day.
                val zi = if (allDay) ZoneOffset.UTC else zone
                val event = CalEvent(
                    eventId = c.getLong(0), calendarId = c.getLong(1),
                    title = c.getString(2)?.takeIf { it.isNotBlank() } ?: "(sem título)",
                    start = LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(3)), zi),
                    end = LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(4)), zi),
                    allDay = allDay, location = c.getString(6) ?: "",
                    description = c.getString(7) ?: "", color = c.getInt(8),
                )
                // Mantém só eventos com algum dia dentro de [from, to).
                if (event.days().any { !it.isBefore(from) && it.isBefore(to) }) out += event
            }
        }
        // Instances arrive ordered by BEGIN ascending, and filtering keeps that order.
        return out
    }

}
