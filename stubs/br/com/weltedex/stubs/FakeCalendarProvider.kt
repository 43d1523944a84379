// Stands in for the device calendar: Android's CalendarContract provider ("com.android.calendar"), absent under
// Robolectric. Serves Calendars, Events and Instances (instances/when/<begin>/<end>) from in-memory SQLite.
package br.com.weltedex.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Two tables with the real column names: Calendars and Events. Instances are not stored: a query on
 * instances/when/<begin>/<end> selects the events overlapping [begin, end] (one instance per event, no
 * recurrence), joined to their calendar the way the real Instances view is (displayColor = event colour, else
 * the calendar's). Projection, selection (+args) and sort order go to SQLite as given.
 */
class FakeCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, " +
                "calendar_displayName TEXT, calendar_color INTEGER, visible INTEGER NOT NULL DEFAULT 1)"
        )
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                "dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventLocation TEXT, " +
                "description TEXT, eventStatus INTEGER DEFAULT 0, eventColor INTEGER, eventTimezone TEXT)"
        )
        return true
    }

    /** The table (or, for instances, the sub-select) a content URI reads from. */
    private fun source(uri: Uri): String {
        val seg = uri.pathSegments
        return when {
            seg == listOf("calendars") -> "Calendars"
            seg == listOf("events") -> "Events"
            seg.size == 4 && seg[0] == "instances" && seg[1] == "when" -> {
                val begin = seg[2].toLong()
                val end = seg[3].toLong()
                "(SELECT e._id AS _id, e._id AS event_id, e.calendar_id, e.title, e.dtstart AS begin, " +
                    "IFNULL(e.dtend, e.dtstart) AS end, e.allDay, e.eventLocation, e.description, e.eventStatus, " +
                    "IFNULL(e.eventColor, c.calendar_color) AS displayColor, c.calendar_displayName, " +
                    "c.calendar_color, c.account_name, c.account_type, c.visible " +
                    "FROM Events e JOIN Calendars c ON c._id = e.calendar_id " +
                    "WHERE e.dtstart <= $end AND IFNULL(e.dtend, e.dtstart) >= $begin)"
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = db.query(source(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = source(uri)
        require(table == "Calendars" || table == "Events") { "No inserts on $uri" }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values))
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    /** A visible calendar; `color` is ARGB. Returns its _id. */
    fun addCalendar(
        name: String, color: Int, account: String = name, accountType: String = CalendarContract.ACCOUNT_TYPE_LOCAL,
    ): Long = ContentUris.parseId(insert(Calendars.CONTENT_URI, ContentValues().apply {
        put(Calendars.CALENDAR_DISPLAY_NAME, name)
        put(Calendars.CALENDAR_COLOR, color)
        put(Calendars.ACCOUNT_NAME, account)
        put(Calendars.ACCOUNT_TYPE, accountType)
    }))

    /** An event from `start` to `end` (epoch ms; all-day events at UTC midnights, as on a device). Returns its _id. */
    fun addEvent(
        calId: Long, title: String, start: Long, end: Long, allDay: Boolean = false,
        location: String? = null, description: String? = null,
    ): Long = ContentUris.parseId(insert(Events.CONTENT_URI, ContentValues().apply {
        put(Events.CALENDAR_ID, calId)
        put(Events.TITLE, title)
        put(Events.DTSTART, start)
        put(Events.DTEND, end)
        put(Events.ALL_DAY, if (allDay) 1 else 0)
        put(Events.EVENT_LOCATION, location)
        put(Events.DESCRIPTION, description)
    }))

    companion object {
        /** Installs a fresh provider for CalendarContract.AUTHORITY in the running sandbox and grants READ_CALENDAR. */
        fun register(): FakeCalendarProvider {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
            return Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        }
    }
}
