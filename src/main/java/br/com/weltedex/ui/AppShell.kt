/*
 * Builds the app's top-level screen. The root shows either the setup flow or the main shell and
 * layers the compose window, update prompt and toast above it. The shell handles Back, measures
 * the window width, publishes whether it is wide through LocalWide and hands off to ShellContent.
 * SpaceContent picks the screen for the current space. Toolbar and SpacesBar read and write
 * view-model state such as the query and the space, while SlideOver and EmptyState are shared
 * building blocks.
 */
package br.com.weltedex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import br.com.weltedex.calendar.CalendarModel

/** True when the window is at least 760dp wide. */
val LocalWide = staticCompositionLocalOf { false }

/** Root composable: shell + overlays (compose window, toast, update dialog). */
@Composable
fun PomboApp(vm: MailViewModel, cal: CalendarModel) {
    // Box draws its children in order, so the compose window, update prompt and toast stack above
    // whichever screen comes first.
    Box(Modifier.fillMaxSize().background(P.bg), contentAlignment = Alignment.TopStart) {
        // The setup screen also replaces the shell while another account is being added, even when
        // an account already exists.
        if (vm.account == null || vm.addingAccount) SetupScreen(vm) else Shell(vm, cal)
        // The compose window exists only while the view model holds a non-null draft.
        vm.draft?.let { d -> ComposeWindow(vm, d) }
        UpdatePrompt(vm)
        // Dismissing the toast clears vm.message. With an account and no draft open, the toast
        // sits 72dp from the bottom; otherwise it sits 24dp up.
        Toast(vm.message, { vm.message = null }, bottom = if (vm.account != null && vm.draft == null) 72.dp else 24.dp)
    }
}

@Composable
private fun Shell(vm: MailViewModel, cal: CalendarModel) {
    // rememberSaveable keeps the folder panel's open state across activity recreation, such as a
    // rotation.
    val showFolders = rememberSaveable { mutableStateOf(false) }
    // Back closes an open folder panel first. The next handler requires the panel to be closed, so
    // the two are never enabled together.
    BackHandler(enabled = showFolders.value) { showFolders.value = false }
    // With the folders closed, Back goes through the view model while there is a selection, an open message or another space.
    BackHandler(enabled = !showFolders.value && (vm.checked.isNotEmpty() || vm.selected != null || vm.space != Space.MAIL)) { vm.back() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Matches LocalWide's threshold: an 800dp-wide window counts as wide, a 411dp phone does
        // not.
        val wide = maxWidth >= 760.dp
        // Descendants read the width flag from the composition local instead of having it passed
        // down.
        CompositionLocalProvider(LocalWide provides wide) {
            // The MutableState itself is passed on, so ShellContent can both read the folder flag
            // and change it.
            ShellContent(wide, vm, cal, showFolders)
        }
    }
}

/**
 * The when is used as an expression, so it must cover every Space value; adding a value to Space
 * requires a branch here.
 */
@Composable
internal fun SpaceContent(vm: MailViewModel, cal: CalendarModel, showFolders: Boolean, onToggleFolders: (Boolean) -> Unit) =
    when (vm.space) {
        Space.MAIL -> MailSpace(vm, showFolders, onToggleFolders)
        Space.CALENDAR -> CalendarSpace(vm, cal)
        Space.CONTACTS -> ContactsSpace(vm)
        Space.SETTINGS -> SettingsSpace(vm, cal)
    }

/* ----------------------------------- Toolbar --------------------------------- */

@Composable
internal fun Toolbar(vm: MailViewModel, wide: Boolean, onToggleFolders: () -> Unit) {
    // Keyed on vm.query, so the field resets whenever the view model's query changes. Typing edits
    // only q, and no search runs until the IME search action.
    var q by remember(vm.query) { mutableStateOf(vm.query) }
    val mail = vm.space == Space.MAIL
    Column(Modifier.fillMaxWidth().background(P.side).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(if (wide) 46.dp else 54.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The folder toggle appears only in narrow layouts and only in the mail space.
            if (!wide && mail) Tb(PI.menu, "Pastas", onToggleFolders, showLabel = false, iconSize = 22.dp)
            // Labels show only when wide; icons are 18dp wide and 22dp narrow.
            if (mail) Tb(PI.refresh, "Receber", { vm.refreshAll() }, showLabel = wide, iconSize = if (wide) 18.dp else 22.dp)
            Tb(PI.pencil, "Escrever", { vm.compose() }, showLabel = wide, iconSize = if (wide) 18.dp else 22.dp)

            // The spacer's weight 1 against the input's weight 10 gives the search box most of the
            // free width, capped at 520dp, and pushes it toward the end of the row.
            Spacer(Modifier.weight(1f))
            if (mail) PomboInput(q, { q = it },
                Modifier.weight(10f).widthIn(max = 520.dp),
                "Pesquisar mensagens…",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search(q.trim()) }),
                shape = RoundedCornerShape(999.dp),
                leadingIcon = { PIcon(PI.search, null, tint = P.muted) },
                trailingIcon = if (q.isNotEmpty()) {{
                    // Clearing always empties the field, but it sends an empty search only when a
                    // query is active, so text that was typed but never submitted triggers no
                    // search.
                    Row(Modifier.clip(RoundedCornerShape(999.dp)).clickable { q = ""; if (vm.query.isNotEmpty()) vm.search("") }, verticalAlignment = Alignment.CenterVertically) {
                        PIcon(PI.x, "Limpar busca", tint = P.muted)
                        SmallWord("Limpar busca", P.muted)
                    }
                }} else null,
            )
        }
        Divider()
    }
}

/* ----------------------------- Spaces bar (bottom / left) --------------------------- */

@Composable
internal fun SpacesBar(vm: MailViewModel, vertical: Boolean) {
    // The vertical bar pins Settings to the bottom with a weighted spacer. The horizontal bar
    // spreads all four items evenly.
    if (vertical) {
        Column(
            Modifier.fillMaxHeight().widthIn(min = 52.dp).background(P.spaces)
                .statusBarsPadding().navigationBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SpacesBarItem(vm, vertical, Space.MAIL, PI.mail, "E-mail")
            SpacesBarItem(vm, vertical, Space.CALENDAR, PI.calendar, "Agenda")
            SpacesBarItem(vm, vertical, Space.CONTACTS, PI.users, "Contatos")
            Spacer(Modifier.weight(1f))
            SpacesBarItem(vm, vertical, Space.SETTINGS, PI.settings, "Configurações")
        }
    } else {
        // The navigation-bar padding comes before the height, so the 56dp applies to the items and
        // the background also fills the inset below them.
        Row(Modifier.fillMaxWidth().background(P.spaces).navigationBarsPadding().height(56.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
            SpacesBarItem(vm, vertical, Space.MAIL, PI.mail, "E-mail")
            SpacesBarItem(vm, vertical, Space.CALENDAR, PI.calendar, "Agenda")
            SpacesBarItem(vm, vertical, Space.CONTACTS, PI.users, "Contatos")
            SpacesBarItem(vm, vertical, Space.SETTINGS, PI.settings, "Configurações")
        }
    }
}

@Composable
private fun SpacesBarItem(vm: MailViewModel, vertical: Boolean, space: Space, icon: ImageVector, label: String) {
    // The current space drives both the highlight and the selected semantics state.
    val on = vm.space == space
    val color = if (on) P.accent else P.text
    // At least 38dp wide vertical and 48dp horizontal, the word under the shape widening it.
    val size = if (vertical) 38.dp else 48.dp
    Column(
        Modifier.widthIn(min = size).clip(RoundedCornerShape(6.dp))
            .background(if (on) P.accentSoft else Color.Transparent)
            .clickable(role = Role.Tab) { if (space == Space.MAIL && on) vm.closeReader(); vm.space = space }
            .semantics { contentDescription = label; selected = on }
            .padding(horizontal = 3.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PIcon(icon, null, size = 22.dp, tint = color)
        SmallWord(label, color)
    }
}

/* --------------------------------- Common atoms ----------------------------------- */

/** Slide-over sidebar: scrim + panel that slides from the left. */
@Composable
fun SlideOver(open: Boolean, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The scrim is declared first so the panel draws above it.
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
            // Tapping the translucent scrim closes the panel. The empty interaction source and
            // null indication suppress the ripple.
            Box(Modifier.fillMaxSize().background(Color(0x33000000)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onClose() })
        }
        // The offset -it is the panel's full width, so it slides in from off the left edge and
        // back out the same way.
        AnimatedVisibility(open, enter = slideInHorizontally { -it }, exit = slideOutHorizontally { -it }) {
            // The panel takes 85% of the width, up to 300dp: a 320dp screen gives 272dp, while a
            // 360dp screen gives 306dp, capped to 300dp.
            Box(Modifier.fillMaxHeight().widthIn(max = 300.dp).fillMaxWidth(0.85f).background(P.side).border(0.dp, Color.Transparent), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the column then fills the remaining space and centers
    // its content.
    Column(modifier.fillMaxSize().background(P.pane), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The logo is drawn at 35% opacity above the message, which uses the muted text color.
        AppLogo(64.dp, Modifier.padding(bottom = 12.dp).alpha(0.35f))
        Text(text, color = P.muted)
    }
}
