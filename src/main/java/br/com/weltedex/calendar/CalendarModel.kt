/*
 * Builds the month view by merging device calendar events with events parsed from ICS calendars
 * added by link. Two pure helpers lay out a 42-day, Sunday-first grid and group events under each
 * day they cover. The view model holds Compose state for the UI, and changes to the month, the
 * hidden set, the links or the permission all end in load. load cancels any running load, reads
 * device and link calendars on the IO dispatcher, and then publishes calendars, events, upcoming
 * items and errors together. Link content is cached per URL for 15 minutes, and demo mode turns
 * load into a no-op.
 */
package br.com.weltedex.calendar

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.weltedex.data.IcsLink
import br.com.weltedex.data.IcsStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 42 dias (6 semanas) cobrindo o mês, começando no domingo. Puro, sem Android. */
fun monthGrid(month: YearMonth): List<LocalDate> {
    val first = month.atDay(1)
    // dayOfWeek.value runs from Monday=1 to Sunday=7, so % 7 maps Sunday to 0. A month starting on
    // a Wednesday (3) therefore backs up 3 days to the preceding Sunday, and six full weeks always
    // cover the month.
    val start = first.minusDays((first.dayOfWeek.value % 7).toLong()) // domingo
    return List(42) { start.plusDays(it.toLong()) }
}

/** Agrupa eventos por dia (uma entrada por dia coberto). Puro, sem Android. */
fun eventsByDay(events: List<CalEvent>): Map<LocalDate, List<CalEvent>> {
    val map = LinkedHashMap<LocalDate, MutableList<CalEvent>>()
    // Sorting on !allDay puts all-day events before timed ones, then orders by start. Each day's
    // list keeps that order because events are appended in sorted order, and the LinkedHashMap
    // keeps days in first-seen order.
    for (event in events.sortedWith(compareBy({ !it.allDay }, { it.start }))) {
        for (day in event.days()) map.getOrPut(day) { mutableListOf() }.add(event)
    }
    return map
}

/**
 * Carrega os eventos do mês exibido, unindo as agendas do aparelho
 * com agendas adicionadas por link de calendário ICS.
 */
class CalendarModel(app: Application) : AndroidViewModel(app) {

    internal val repo = DeviceCalendar(app)
    private val icsStore = IcsStore(app)

    /**
     * Re-evaluated on every load and permissionResult, so a grant or revocation made outside the
     * app is picked up.
     */
    private fun check() = ContextCompat.checkSelfPermission(
        getApplication<Application>(), Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    var hasPermission by mutableStateOf(check()); private set
    var calendars by mutableStateOf<List<Cal>>(emptyList()); private set
    /**
     * Saved links are read synchronously when the model is built, so they are known before the
     * first load.
     */
    var links by mutableStateOf<List<IcsLink>>(icsStore.load()); private set
    /** Problemas ao ler agendas por link, por id do link. */
    var linkErrors by mutableStateOf<Map<Long, String>>(emptyMap()); private set
    var month by mutableStateOf(YearMonth.now()); private set
    var events by mutableStateOf<List<CalEvent>>(emptyList()); private set
    var upcoming by mutableStateOf<List<CalEvent>>(emptyList()); private set
    var error by mutableStateOf<String?>(null); private set
    var adding by mutableStateOf(false); private set

    /** Ids de agendas ocultas (aparelho + links). */
    internal var hidden: Set<Long> = emptySet()
    /**
     * Handle of the running load, kept so a newer load can cancel it.
     */
    private var job: Job? = null

    /** Cache das agendas por link: url -> (conteudo ICS, instante em ms). */
    private val icsCache = ConcurrentHashMap<String, Pair<String, Long>>()

    fun permissionResult() { hasPermission = check(); load() }

    fun setHidden(h: Set<Long>) {
        // An unchanged set returns early, so it does not trigger a reload or ICS fetches.
        if (h == hidden) return
        hidden = h
        load()
    }

    fun shift(n: Long) { month = month.plusMonths(n); load() }
    fun today() { month = YearMonth.now(); load() }

    /** Liga o modo demonstração: exibe os dados recebidos e deixa de ler o aparelho. */
    private var demo = false
    fun showDemo(m: YearMonth, c: List<Cal>, e: List<CalEvent>, next: List<CalEvent>) {
        // Once set, the flag is never cleared here, and load returns immediately from then on, so
        // these values stay on screen.
        demo = true
        hasPermission = true
        month = m
        calendars = c
        events = e
        upcoming = next
    }

    /** Adiciona uma agenda por link ICS. Devolve mensagem de erro (ou null se deu certo). */
    suspend fun addLink(name: String, input: String, color: Int): String? {
        // normalizeUrl returning null means the input was not recognized, and the user gets a
        // format hint instead of a fetch.
        val url = IcsCalendar.normalizeUrl(input)
            ?: return "Cole um link https:// ou webcal://, ou o ID da agenda (algo@group.calendar.google.com)"
        // Duplicates are compared after normalization, so the check uses the same form that is
        // stored.
        if (links.any { it.url == url }) return "Esta agenda já foi adicionada"
        adding = true
        return try {
            val ics = withContext(Dispatchers.IO) { IcsCalendar.fetch(url) }
            // Caching the fetched text lets the load below reuse it within the 15-minute window
            // instead of downloading it again.
            icsCache[url] = ics to System.currentTimeMillis()
            // The modulo and the -1 keep the id strictly negative, between -1 and -10^12, and
            // hidden holds these ids next to device calendar ids.
            val id = -(System.currentTimeMillis() % 1_000_000_000_000) - 1
            val finalName = name.trim().ifBlank { guessName(ics) }
            links = links + IcsLink(id, finalName, url, color)
            icsStore.save(links)
            load()
            null
        } catch (e: Exception) {
            "Não foi possível ler a agenda: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs on success, failure and cancellation alike, so the adding indicator cannot stay
            // on.
            adding = false
        }
    }

    /**
     * Takes the first X-WR-CALNAME line of the feed and unescapes the ICS "\," sequence. Without
     * that line the name falls back to "Agenda".
     */
    private fun guessName(ics: String): String =
        Regex("(?m)^X-WR-CALNAME:(.+)$").find(ics)?.groupValues?.get(1)?.trim()
            ?.replace("\\,", ",") ?: "Agenda"

    fun removeLink(id: Long) {
        // The cached content is dropped together with the link, so re-adding the same URL fetches
        // fresh data.
        links.firstOrNull { it.id == id }?.let { icsCache.remove(it.url) }
        links = links.filter { it.id != id }
        icsStore.save(links)
        load()
    }

    fun forgetLinks() {
        icsStore.clear()
        icsCache.clear()
        links = emptyList()
        load()
    }

    /** Força nova leitura dos links ICS (ignora o cache). */
    fun refresh() { icsCache.clear(); load() }

    fun load() {
        if (demo) return // modo demonstração: não toca o aparelho real
        hasPermission = check()
        // Cancelling the previous job stops a slower, older load from overwriting the results of a
        // newer month or hidden set.
        job?.cancel()
        job = viewModelScope.launch {
            val grid = monthGrid(month)
            val today = LocalDate.now()
            val gridFrom = grid.first()
            // The grid's last day is included, so the exclusive upper bound is the day after it.
            val gridTo = grid.last().plusDays(1)

            val out = withContext(Dispatchers.IO) {
                var err: String? = null
                var cals = emptyList<Cal>()
                var evs = emptyList<CalEvent>()
                var up = emptyList<CalEvent>()
                // Without permission, device lists stay empty and only link calendars are read.
                if (hasPermission) {
                    try {
                        cals = repo.calendars()
                        val ids = cals.map { it.id }.filter { it !in hidden }.toSet()
                        evs = repo.events(gridFrom, gridTo, ids)
                        up = repo.events(today, today.plusDays(60), ids)
                    } catch (_: SecurityException) {
                    } catch (e: Exception) {
                        err = "Não foi possível ler as agendas do aparelho: ${e.message}"
                    }
                }
                // Agendas adicionadas por link
                val linkErrs = mutableMapOf<Long, String>()
                for (l in links) {
                    // Hidden links are skipped for events but still listed by the linkCals step
                    // below, so the UI can offer to show them again.
                    if (l.id in hidden) continue
                    try {
                        val cached = icsCache[l.url]
                        // Cache entries live 15 minutes. One fetched 10 minutes ago is reused, and
                        // one fetched 20 minutes ago is downloaded again. refresh clears the cache
                        // to force this.
                        val ics = if (cached != null &&
                            System.currentTimeMillis() - cached.second < 15 * 60_000) {
                            cached.first
                        } else {
                            IcsCalendar.fetch(l.url).also {
                                icsCache[l.url] = it to System.currentTimeMillis()
                            }
                        }
                        // The same text is parsed twice: once for the visible grid range and once
                        // for the 60-day upcoming window.
                        evs = evs + IcsCalendar.parse(ics, l.id, l.color, gridFrom, gridTo)
                        up = up + IcsCalendar.parse(ics, l.id, l.color, today, today.plusDays(60))
                    } catch (e: Exception) {
                        // A failing link is recorded under its id and does not stop the other
                        // links or the device events.
                        linkErrs[l.id] = e.message ?: "erro ao ler"
                    }
                }
                // Link calendars are marked with isLink=true and isGoogle=false, with "Por link"
                // as their account, so the UI can group them apart.
                val linkCals = links.map { Cal(it.id, it.name, "Por link", it.color, false, true) }
                Quad(cals + linkCals, evs, up, err to linkErrs)
            }
            calendars = out.a
            events = out.b
            // Próximos eventos a partir de agora (inclui demais do dia atual)
            val now = LocalDateTime.now()
            // Filtering on end rather than start keeps events still in progress. A 14:00 to 15:00
            // event is kept at 14:30, and at most the 8 earliest remaining are shown.
            upcoming = out.c.filter { it.end.isAfter(now) }.sortedBy { it.start }.take(8)
            error = out.d.first
            linkErrors = out.d.second
        }
    }

    /**
     * Lets the IO block return four results at once to the main-scope assignments above.
     */
    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
