package br.com.weltedex.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import br.com.weltedex.calendar.CalEvent
import br.com.weltedex.calendar.CalendarModel
import br.com.weltedex.calendar.DeviceCalendar
import br.com.weltedex.calendar.eventsByDay
import br.com.weltedex.calendar.layoutWeek
import br.com.weltedex.calendar.monthGrid
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Agenda: o mês, os próximos eventos e as agendas com mostrar/ocultar. */
@Composable
fun CalendarSpace(vm: MailViewModel, cal: CalendarModel) {
    val wide = LocalWide.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cal.permissionResult() }
    // Loads on first show and again on every resume (a permission granted or an event added in
    // another app). The hidden calendars live in the settings; setHidden loads when they differ.
    LifecycleResumeEffect(cal) {
        val h = vm.settings.hiddenCalendars
        if (h != cal.hidden) cal.setHidden(h) else cal.load()
        PauseOrDisposeEffectResult(this)
    }
    if (wide) {
        Row(Modifier.fillMaxSize().background(P.pane)) {
            Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
                CalendarHead(cal, wide)
                Notices(cal) { ask.launch(Manifest.permission.READ_CALENDAR) }
                Month(cal, Modifier.weight(1f).fillMaxWidth())
            }
            VerticalDivider()
            Column(Modifier.width(280.dp).fillMaxHeight().background(P.side).verticalScroll(rememberScrollState()).padding(12.dp)) {
                Upcoming(cal)
                Calendars(vm, cal)
            }
        }
    } else {
        Column(Modifier.fillMaxSize().background(P.pane).verticalScroll(rememberScrollState()).padding(8.dp)) {
            CalendarHead(cal, wide)
            Notices(cal) { ask.launch(Manifest.permission.READ_CALENDAR) }
            Month(cal, Modifier.fillMaxWidth().height(440.dp))
            Upcoming(cal)
            Calendars(vm, cal)
        }
    }
}

private val MONTH = DateTimeFormatter.ofPattern("LLLL 'de' yyyy", PtBr)
private val UPCOMING_DAY = DateTimeFormatter.ofPattern("EEE, d 'de' MMM", PtBr)
private val HOUR = DateTimeFormatter.ofPattern("HH:mm", PtBr)

// Where the buttons and their words leave the month no room, the buttons after it go to a second line.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CalendarHead(cal: CalendarModel, wide: Boolean) {
    val ctx = LocalContext.current
    FlowRow(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.align(Alignment.CenterVertically), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Tb(PI.chevronLeft, "Mês anterior", { cal.shift(-1) }, showLabel = false)
            BorderButton("Hoje", { cal.today() })
            Tb(PI.chevronRight, "Próximo mês", { cal.shift(1) }, showLabel = false)
        }
        Text(MONTH.format(cal.month).replaceFirstChar { it.uppercase() }, color = P.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).align(Alignment.CenterVertically).padding(start = 6.dp))
        Row(Modifier.align(Alignment.CenterVertically), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Tb(PI.refresh, "Atualizar agenda", { cal.refresh() }, showLabel = false)
            if (wide) PrimaryButton("Novo evento", { DeviceCalendar.newEvent(ctx) }, icon = PI.plus)
            else Tb(PI.plus, "Novo evento", { DeviceCalendar.newEvent(ctx) }, showLabel = false)
        }
    }
}

@Composable
private fun Notices(cal: CalendarModel, onAsk: () -> Unit) {
    if (!cal.hasPermission) {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(Radius).background(P.remoteBar).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Permita o acesso à agenda para ver os eventos do aparelho.", color = P.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            BorderButton("Permitir acesso", onAsk, bg = P.pane)
        }
    }
    cal.error?.let { Hint(it, Modifier.padding(bottom = 6.dp), color = P.danger) }
    for ((id, msg) in cal.linkErrors) {
        val name = cal.links.firstOrNull { it.id == id }?.name ?: "Agenda por link"
        Hint("$name: $msg", Modifier.padding(bottom = 6.dp), color = P.danger)
    }
}

/* ------------------------------------ Month ----------------------------------- */

@Composable
private fun Month(cal: CalendarModel, modifier: Modifier) {
    val grid = remember(cal.month) { monthGrid(cal.month) }
    val byDay = remember(cal.events) { eventsByDay(cal.events) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth()) {
            // monthGrid starts on Sunday.
            for (d in listOf("dom", "seg", "ter", "qua", "qui", "sex", "sáb")) {
                Text(d, color = P.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(start = 4.dp, bottom = 2.dp))
            }
        }
        Divider()
        for (week in grid.chunked(7)) {
            Week(cal, week, byDay, Modifier.weight(1f).fillMaxWidth())
            Divider()
        }
    }
}

@Composable
private fun Week(cal: CalendarModel, week: List<LocalDate>, byDay: Map<LocalDate, List<CalEvent>>, modifier: Modifier) {
    val ctx = LocalContext.current
    val today = LocalDate.now()
    val segments = remember(week, cal.events) { layoutWeek(week, cal.events) }
    BoxWithConstraints(modifier) {
        val cell = maxWidth / 7
        // Lanes below the 20dp day number; what does not fit is counted as "+N".
        val lanes = ((maxHeight - 20.dp) / 16.dp).toInt().coerceAtLeast(0)
        Row(Modifier.fillMaxSize()) {
            for ((col, day) in week.withIndex()) {
                val inMonth = day.month == cal.month.month
                Box(Modifier.weight(1f).fillMaxHeight().clickable { DeviceCalendar.newEvent(ctx, day = day) }) {
                    Row(Modifier.fillMaxWidth().padding(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(18.dp).clip(CircleShape).background(if (day == today) P.accent else Color.Transparent), contentAlignment = Alignment.Center) {
                            Text("${day.dayOfMonth}", fontSize = 11.sp, fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal,
                                color = if (day == today) P.onAccent else if (inMonth) P.text else P.muted)
                        }
                        val shown = segments.count { it.lane < lanes && col in it.startCol..it.endCol }
                        val more = (byDay[day]?.size ?: 0) - shown
                        if (more > 0) Text("+$more", color = P.muted, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp))
                    }
                }
            }
        }
        for (s in segments.filter { it.lane < lanes }) {
            val e = s.event
            val c = Color(e.color)
            Box(Modifier.offset(x = cell * s.startCol, y = 20.dp + 16.dp * s.lane).width(cell * (s.endCol - s.startCol + 1)).height(15.dp)
                .padding(horizontal = 1.dp).clip(RoundedCornerShape(3.dp))
                .background(if (s.isBar) c else Color.Transparent)
                .clickable { DeviceCalendar.openEvent(ctx, e) }, contentAlignment = Alignment.CenterStart) {
                if (s.isBar) {
                    Text(e.title, color = Color.White, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Clip, modifier = Modifier.padding(horizontal = 3.dp))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.padding(horizontal = 2.dp).size(6.dp).clip(CircleShape).background(c))
                        Text("${HOUR.format(e.start)} ${e.title}", color = P.text, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Clip)
                    }
                }
            }
        }
    }
}

/* ------------------------------ Upcoming and calendars ------------------------------ */

@Composable
private fun Upcoming(cal: CalendarModel) {
    val ctx = LocalContext.current
    Text("Próximos eventos", color = P.text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    if (cal.upcoming.isEmpty()) Hint("Nenhum evento nos próximos 60 dias.")
    for (e in cal.upcoming) {
        Row(Modifier.fillMaxWidth().clip(Radius).clickable { DeviceCalendar.openEvent(ctx, e) }.padding(vertical = 5.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(e.color)))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(e.title, color = P.text, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val day = UPCOMING_DAY.format(e.start)
                Text(if (e.allDay) "$day · dia inteiro" else "$day · ${HOUR.format(e.start)}–${HOUR.format(e.end)}", color = P.muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun Calendars(vm: MailViewModel, cal: CalendarModel) {
    Text("Agendas", color = P.text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
    if (cal.calendars.isEmpty()) Hint("Nenhuma agenda. Adicione por link em Configurações › Agendas.")
    val hidden = vm.settings.hiddenCalendars
    for (c in cal.calendars) {
        val shown = c.id !in hidden
        Row(Modifier.fillMaxWidth().clip(Radius).toggleable(shown, role = Role.Checkbox) { on ->
            // Kept in the settings and handed to the model, which reloads.
            val h = if (on) vm.settings.hiddenCalendars - c.id else vm.settings.hiddenCalendars + c.id
            vm.updateSettings(vm.settings.copy(hiddenCalendars = h))
            cal.setHidden(h)
        }.padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(shown, null, colors = CheckboxDefaults.colors(checkedColor = Color(c.color), uncheckedColor = Color(c.color)))
            Column(Modifier.weight(1f)) {
                Text(c.name, color = P.text, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.account.isNotBlank() && c.account != c.name) Text(c.account, color = P.muted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
