/*
 * Lays out the mail screen: the folder list, the message list grouped into conversations, and the
 * reader. `LocalWide` decides whether they share one screen or take turns on a narrow one. All
 * data is read from `MailViewModel`, and every tap is sent back to it as a call. The only local
 * state is the bulk move menu's open flag. Ticking rows fills `vm.checked`, which swaps the list
 * header for a bar of bulk actions. Tapping a row sets the selected message, which the reader then
 * shows. Conversation rows with replies can expand into one child row per message.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role as SemanticsRole
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.weltedex.data.LayoutPref
import br.com.weltedex.mail.Conversation
import br.com.weltedex.mail.Filter
import br.com.weltedex.mail.MailFolder
import br.com.weltedex.mail.MessageSummary
import br.com.weltedex.mail.Role
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** Pastas, lista de mensagens e leitor. */
@Composable
fun MailSpace(vm: MailViewModel, showFolders: Boolean, onToggleFolders: (Boolean) -> Unit) {
    // The narrow branch returns early, so the wide layout below is never composed on a phone.
    if (!LocalWide.current) {
        // No celular a mensagem aberta ocupa a tela toda; as pastas deslizam por cima da lista.
        if (vm.selected != null) { ReaderPane(vm, Modifier.fillMaxSize()); return }
        Box(Modifier.fillMaxSize()) {
            MessageList(vm, Modifier.fillMaxSize())
            // `showFolders` belongs to the caller. Both dismissing the panel and opening a folder
            // report `false`, so picking a folder also closes the panel.
            SlideOver(showFolders, { onToggleFolders(false) }) {
                FolderList(vm, Modifier.fillMaxSize()) { onToggleFolders(false) }
            }
        }
        return
    }
    val s = vm.settings
    // `BoxWithConstraints` is needed only to read `maxWidth` for the default list width.
    BoxWithConstraints(Modifier.fillMaxSize()) { Row(Modifier.fillMaxSize()) {
        // The folder column is always visible here, so opening a folder has nothing to close.
        FolderList(vm, Modifier.width(220.dp).fillMaxHeight().background(P.side)) {}
        VerticalDivider()
        // VERTICAL places list and reader side by side, and any other layout stacks them. With
        // `listWidth` 0 and a 900dp screen the list gets (900 − 222) / 2 = 339dp, while at 1000dp
        // the 389dp result is capped to 380dp.
        if (s.layout == LayoutPref.VERTICAL) {
            // 0 means the default: half of the room right of the folders and the two dividers, at most 380dp.
            MessageList(vm, Modifier.width(if (s.listWidth > 0) s.listWidth.dp else minOf(380.dp, (this@BoxWithConstraints.maxWidth - 222.dp) / 2)).fillMaxHeight())
            VerticalDivider()
            WideReader(vm, Modifier.weight(1f).fillMaxHeight())
        } else {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                MessageList(vm, Modifier.weight(1f).fillMaxWidth())
                Divider()
                // The list and reader split the column 1 : 1.4, so the reader gets about 58% of
                // the height.
                WideReader(vm, Modifier.weight(1.4f).fillMaxWidth())
            }
        }
    } }
}

@Composable
private fun WideReader(vm: MailViewModel, modifier: Modifier) {
    // Shows a placeholder until a message is selected.
    if (vm.selected != null) ReaderPane(vm, modifier)
    else EmptyState("Nenhuma mensagem selecionada", modifier)
}

/* ----------------------------------- Folders --------------------------------- */

@Composable
private fun FolderList(vm: MailViewModel, modifier: Modifier, onOpened: () -> Unit) {
    // The column scrolls as a whole, so a long folder tree stays reachable together with the
    // account line.
    Column(modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        // The account picker appears only with more than one account, and its options use the
        // e-mail as both value and label. With no current account the line is blank. Switching
        // also calls `onOpened`, so the narrow panel closes.
        if (vm.accounts.size > 1) {
            Select(vm.account?.email ?: "", vm.accounts.map { it.email to it.email }, { vm.switchAccount(it); onOpened() },
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp))
        } else {
            Text(vm.account?.email ?: "", color = P.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        }
        // Only `visibleFolders` is drawn, not the full `folders` list that the move menu uses.
        for (f in vm.visibleFolders) FolderRow(vm, f, onOpened)
    }
}

/**
 * Any role not listed, and a null role, fall back to the plain folder icon.
 */
private fun folderIcon(role: Role?): ImageVector = when (role) {
    Role.INBOX -> FolderIcons.inbox
    Role.SENT -> FolderIcons.sent
    Role.DRAFTS -> FolderIcons.drafts
    Role.JUNK -> FolderIcons.junk
    Role.TRASH -> FolderIcons.trash
    Role.ARCHIVE -> FolderIcons.archive
    Role.FLAGGED -> FolderIcons.starred
    else -> FolderIcons.folder
}

@Composable
private fun FolderRow(vm: MailViewModel, f: MailFolder, onOpened: () -> Unit) {
    // A folder is highlighted when its full name equals the open folder.
    val on = f.fullName == vm.folder
    val name = vm.folderName(f.fullName)
    // Folders that are not selectable are still drawn but get no click. Indentation is 4 + 14 ×
    // depth dp, so depth 2 gives 32dp.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp).clip(Radius)
            .background(if (on) P.accentSoft else Color.Transparent)
            .then(if (f.selectable) Modifier.clickable(role = SemanticsRole.Tab) { vm.openFolder(f.fullName); onOpened() } else Modifier)
            .semantics { selected = on }
            .height(36.dp).padding(start = (4 + 14 * f.depth).dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only folders with children get the expand toggle, and the collapsed set is read from
        // settings. The others get a 22dp spacer so their icons stay aligned.
        if (f.hasChildren) {
            val closed = f.fullName in vm.settings.collapsedFolders
            Box(Modifier.size(22.dp).clip(Radius).clickable { vm.toggleFolder(f.fullName) }, contentAlignment = Alignment.Center) {
                PIcon(if (closed) PI.chevronRight else PI.chevronDown, if (closed) "Expandir $name" else "Recolher $name", tint = P.muted, size = 16.dp)
            }
        } else Spacer(Modifier.width(22.dp))
        // The icons carry their own colours; with colorIcons off they take the text colour.
        Icon(folderIcon(f.role), null, Modifier.size(18.dp), tint = if (vm.settings.colorIcons) Color.Unspecified else P.text)
        Text(name, color = P.text, fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp))
        // The unread count appears only when it is above zero.
        if (f.unread > 0) Text("${f.unread}", color = P.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/* ---------------------------------- Message list ------------------------------ */

@Composable
private fun MessageList(vm: MailViewModel, modifier: Modifier) {
    // While any message is ticked, the bulk bar replaces the header with the folder name.
    Column(modifier.background(P.pane)) {
        if (vm.checked.isNotEmpty()) BulkBar(vm) else ListHeader(vm)
        Divider()
        if (vm.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = P.accent, trackColor = Color.Transparent)
        // The empty state waits for `listLoaded`, so a folder that is still loading shows the
        // progress bar rather than "no messages". A non-empty query picks the search wording.
        if (vm.listLoaded && vm.conversations.isEmpty()) {
            EmptyState(if (vm.query.isNotEmpty()) "Nenhuma mensagem encontrada" else "Nenhuma mensagem nesta pasta", Modifier.weight(1f))
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(vm.conversations) { c -> ConversationRows(vm, c) }
                // "Carregar mais" appears only while `nextBefore` is set, meaning older messages
                // remain to be fetched.
                if (vm.nextBefore != null) item {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        BorderButton("Carregar mais", { vm.loadMore() })
                    }
                }
            }
        }
    }
}

// Where the buttons and their words leave the folder's name no room, they go to a second line, and scroll sideways there.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ListHeader(vm: MailViewModel) {
    FlowRow(Modifier.fillMaxWidth().background(P.side).padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Column(Modifier.weight(1f).align(Alignment.CenterVertically)) {
            Text(vm.folderName(), color = P.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only a total of exactly 1 takes the singular, so 0 reads "0 mensagens".
            Text(if (vm.total == 1) "1 mensagem" else "${vm.total} mensagens", color = P.muted, fontSize = 12.sp)
        }
        Row(Modifier.align(Alignment.CenterVertically).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // `vm.filter` holds one value, so at most one of the two pills is lit at a time.
            FilterPill("Não lidas", vm.filter == Filter.UNSEEN) { vm.toggleFilter(Filter.UNSEEN) }
            FilterPill("Com estrela", vm.filter == Filter.FLAGGED) { vm.toggleFilter(Filter.FLAGGED) }
            Tb(PI.check, "Selecionar todas", { vm.checkAll() }, showLabel = false)
        }
    }
}

@Composable
private fun FilterPill(label: String, on: Boolean, onClick: () -> Unit) {
    Text(label, color = if (on) P.accent else P.muted, fontSize = 12.5.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (on) P.accentSoft else Color.Transparent)
            .border(1.dp, if (on) P.accent else P.border, RoundedCornerShape(999.dp))
            .clickable(role = SemanticsRole.Button, onClick = onClick).semantics { selected = on }
            .padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable
private fun BulkBar(vm: MailViewModel) {
    // Local to the bar, so the menu starts closed each time the bar appears again.
    val menu = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(P.accentSoft).height(46.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Tb(PI.x, "Limpar seleção", { vm.clearChecked() }, showLabel = false)
        Text("${vm.checked.size} selecionada(s)", color = P.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, modifier = Modifier.padding(horizontal = 4.dp))
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Tb(PI.eye, "Marcar como lidas", { vm.bulk(MailViewModel.Bulk.READ) }, showLabel = false)
            Tb(PI.eyeOff, "Marcar como não lidas", { vm.bulk(MailViewModel.Bulk.UNREAD) }, showLabel = false)
            Tb(PI.star, "Marcar com estrela", { vm.bulk(MailViewModel.Bulk.STAR) }, showLabel = false)
            Tb(PI.star, "Tirar estrela", { vm.bulk(MailViewModel.Bulk.UNSTAR) }, showLabel = false)
            Tb(PI.archive, "Arquivar selecionadas", { vm.bulk(MailViewModel.Bulk.ARCHIVE) }, showLabel = false)
            Tb(PI.junk, "Mover para o lixo eletrônico", { vm.bulk(MailViewModel.Bulk.JUNK) }, showLabel = false)
            Tb(PI.trash, "Excluir selecionadas", { vm.bulk(MailViewModel.Bulk.DELETE) }, showLabel = false)
            Box {
                Tb(PI.move, "Mover selecionadas", { menu.value = true }, showLabel = false)
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, containerColor = P.pane) {
                    // The move targets leave out folders that are not selectable and the folder
                    // being viewed. Choosing one closes the menu before moving.
                    for (f in vm.folders.filter { it.selectable && it.fullName != vm.folder }) {
                        DropdownMenuItem(text = { Text(vm.folderName(f.fullName)) }, onClick = { menu.value = false; vm.bulkMove(f.fullName) })
                    }
                }
            }
        }
    }
}

/* --------------------------------- Rows ---------------------------------- */

@Composable
private fun ConversationRows(vm: MailViewModel, c: Conversation) {
    // A conversation shows its latest message under the subject of the first one.
    val thread = if (c.replies.isEmpty()) null
        else ThreadInfo(c.all.size, c.key in vm.expanded, c.unread) { vm.toggleExpanded(c) }
    // The top row carries every key of the conversation, so ticking it ticks them all. Tapping it
    // opens the conversation. `thread` is null when there are no replies, and then no counter pill
    // is drawn.
    MessageRow(vm, c.latest, c.root.subject, c.unread > 0, c.all.map { it.key }, thread, child = false) { vm.openConversation(c) }
    // An expanded conversation lists every message in `c.all`, the latest included, each with its
    // own key. Each one opens just that message.
    if (thread?.open == true) {
        for (m in c.all) MessageRow(vm, m, m.subject, !m.seen, listOf(m.key), null, child = true) { vm.open(m) }
    }
    // One divider per conversation, under its child rows when it is expanded.
    Divider()
}

/**
 * Draws one list line. `keys` are the messages it stands for, `child` marks a message inside an
 * expanded conversation, and `onClick` opens what the line stands for.
 */
@Composable
private fun MessageRow(
    vm: MailViewModel, m: MessageSummary, subject: String, unread: Boolean, keys: List<String>,
    thread: ThreadInfo?, child: Boolean, onClick: () -> Unit,
) {
    // checkAll checks the open folder's messages, so a reply found in another folder doesn't untick the row.
    val checked = keys.filter { k -> vm.messages.any { it.key == k } }.ifEmpty { keys }.all { it in vm.checked }
    // For `checked`: with keys [a, b] where only a is in the open folder's messages, the box
    // reflects a alone. If none of the keys are there, every key must be ticked. A child row is
    // highlighted only for its own key, and the top row for any key of its conversation.
    val on = if (child) vm.selected == m.key else vm.selected in keys
    // In Sent and Drafts the useful name is the recipient.
    val outgoing = vm.folderRole == Role.SENT || vm.folderRole == Role.DRAFTS
    // In Sent and Drafts the "Para: " prefix is never blank, so the "(sem remetente)" fallback
    // below only applies to received mail.
    val who = if (outgoing) "Para: " + MailViewModel.personList(m.to) else MailViewModel.personList(listOfNotNull(m.from))
    val title = subject.ifBlank { "(sem assunto)" }
    // Highlighting for selected or ticked takes precedence over the child row shade.
    Row(
        Modifier.fillMaxWidth().background(if (on || checked) P.accentSoft else if (child) P.bg else P.pane)
            .clickable(onClick = onClick).padding(start = if (child) 28.dp else 0.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ticks or unticks all of the row's keys together.
        Checkbox(checked, { vm.toggleChecked(keys) }, Modifier.semantics { contentDescription = "Selecionar: $title" },
            colors = CheckboxDefaults.colors(checkedColor = P.accent, uncheckedColor = P.muted))
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (unread) Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(P.accent))
                Text(who.ifBlank { "(sem remetente)" }, color = P.text, fontSize = 14.sp, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The pill shows the message count, tinted when the conversation has unread
                // messages. Its own tap only expands or collapses the conversation.
                if (thread != null) {
                    Row(Modifier.padding(horizontal = 4.dp).clip(RoundedCornerShape(999.dp)).border(1.dp, P.border, RoundedCornerShape(999.dp))
                        .clickable { thread.toggle() }
                        .semantics { contentDescription = if (thread.open) "Recolher conversa" else "Expandir conversa" }
                        .padding(horizontal = 6.dp, vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${thread.count}", color = if (thread.unread > 0) P.accent else P.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        PIcon(if (thread.open) PI.chevronDown else PI.chevronRight, null, tint = P.muted, size = 14.dp)
                    }
                }
                // A message without a date shows nothing in this spot.
                Text(m.date?.let(::shortDate) ?: "", color = P.muted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (m.hasAttachments) PIcon(PI.clip, "Com anexo", Modifier.padding(end = 4.dp), tint = P.muted, size = 14.dp)
                Text(title, color = if (unread) P.text else P.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            }
        }
        // Tinted while the message is unread. The accessibility label names the action a tap will
        // take.
        PIcon(PI.mail, if (m.seen) "Marcar como não lida" else "Marcar como lida",
            Modifier.clip(Radius).clickable { vm.toggleSeen(m) }.padding(6.dp), tint = if (m.seen) P.muted else P.accent, size = 16.dp)
        StarButton(m.flagged) { vm.toggleFlag(m) }
    }
}

/**
 * Three `pt-BR` formats for `shortDate`'s three cases: hour and minute, day with short month name,
 * and two-digit day, month and year.
 */
private val TIME = SimpleDateFormat("HH:mm", PtBr)
private val DAY = SimpleDateFormat("d MMM", PtBr)
private val DAY_YEAR = SimpleDateFormat("dd/MM/yy", PtBr)

/** Hoje: a hora; neste ano: dia e mês; antes: a data curta. */
private fun shortDate(d: Date): String {
    // The year is tested first, so the day-of-year match only counts within the same year. A date
    // on the same day in another year gets the full short date. Both calendars use the device's
    // default zone.
    val now = Calendar.getInstance()
    val c = Calendar.getInstance().apply { time = d }
    return when {
        c.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> DAY_YEAR.format(d)
        c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> TIME.format(d)
        else -> DAY.format(d)
    }
}
