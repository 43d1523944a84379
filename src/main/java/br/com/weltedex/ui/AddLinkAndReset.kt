/*
 * Passes the form's name, URL and color to the calendar model and stores the returned result in
 * err.
 */
package br.com.weltedex.ui

import androidx.compose.runtime.MutableState

import br.com.weltedex.calendar.CalendarModel

internal suspend fun addLinkAndReset(cal: CalendarModel, name: MutableState<String>, url: MutableState<String>, color: MutableState<Int>, err: MutableState<String?>, open: MutableState<Boolean>) {
    val result = cal.addLink(name.value, url.value, color.value)
    err.value = result
    // Only a null result clears name and URL and closes the form; color is left unchanged.
    if (err.value == null) {
        name.value = ""
        url.value = ""
        open.value = false
    }
}
