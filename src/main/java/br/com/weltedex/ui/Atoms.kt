package br.com.weltedex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.weltedex.contacts.suggest

import kotlin.math.PI as PI_D
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.delay

/** The one small rounded shape of the app. */
val Radius: Shape = RoundedCornerShape(6.dp)

/** Cores oferecidas para links (ARGB). */
val LINK_COLORS: List<Long> = listOf(
    0xFF0061E0, 0xFF1E88E5, 0xFF00897B, 0xFF2E7D32,
    0xFFE65100, 0xFFC50042, 0xFF8E24AA, 0xFF15141A,
)

/* ------------------------------------ Icons ------------------------------------ */

/** Placeholder art: one solid shape per icon on a 24x24 viewport; PIcon's tint paints it. */
private fun icon(name: String, evenOdd: Boolean = false, draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        path(
            fill = SolidColor(Color.Black),
            pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
            pathBuilder = draw,
        )
    }.build()

private fun PathBuilder.poly(vararg p: Float) {
    moveTo(p[0], p[1])
    for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
    close()
}

private fun PathBuilder.rect(l: Float, t: Float, r: Float, b: Float) = poly(l, t, r, t, r, b, l, b)

private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}

/** 2n points around the centre, alternating outer and inner radius (equal radii give a polygon). */
private fun PathBuilder.spikes(n: Int, outer: Float, inner: Float, turn: Double = 0.0) {
    for (i in 0 until 2 * n) {
        val r = if (i % 2 == 0) outer else inner
        val a = PI_D * i / n - PI_D / 2 + turn
        val x = 12f + r * cos(a).toFloat()
        val y = 12f + r * sin(a).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

object PI {
    val menu = icon("menu") { rect(3f, 5f, 21f, 7.5f); rect(3f, 10.75f, 21f, 13.25f); rect(3f, 16.5f, 21f, 19f) }
    val refresh = icon("refresh", evenOdd = true) { circle(12f, 12f, 9f); circle(12f, 12f, 5.5f) }
    val pencil = icon("pencil") { poly(4f, 17f, 15f, 6f, 18f, 9f, 7f, 20f, 4f, 20f) }
    val search = icon("search", evenOdd = true) { circle(10f, 10f, 7f); circle(10f, 10f, 4f); poly(14.5f, 16.5f, 16.5f, 14.5f, 21.5f, 19.5f, 19.5f, 21.5f) }
    val x = icon("x") { poly(5f, 7f, 7f, 5f, 12f, 10f, 17f, 5f, 19f, 7f, 14f, 12f, 19f, 17f, 17f, 19f, 12f, 14f, 7f, 19f, 5f, 17f, 10f, 12f) }
    val mail = icon("mail") { rect(2f, 5f, 22f, 19f) }
    val calendar = icon("calendar") { rect(4f, 5f, 20f, 21f); rect(7f, 2f, 9f, 6f); rect(15f, 2f, 17f, 6f) }
    val users = icon("users") { circle(8f, 10f, 4.5f); circle(16f, 14f, 4.5f) }
    val settings = icon("settings") { spikes(8, 10f, 7f) }
    val archive = icon("archive") { rect(3f, 4f, 21f, 8f); rect(5f, 9f, 19f, 20f) }
    val back = icon("back") { poly(3f, 12f, 11f, 4f, 11f, 9f, 21f, 9f, 21f, 15f, 11f, 15f, 11f, 20f) }
    val bold = icon("bold") { rect(7f, 4f, 15f, 20f) }
    val check = icon("check") { poly(3f, 12.5f, 5.5f, 10f, 9.5f, 14f, 18.5f, 5f, 21f, 7.5f, 9.5f, 19f) }
    val clip = icon("clip") { poly(14f, 3f, 17f, 4f, 10f, 21f, 7f, 20f) }
    val download = icon("download") { poly(12f, 21f, 4f, 13f, 9f, 13f, 9f, 3f, 15f, 3f, 15f, 13f, 20f, 13f) }
    val eraser = icon("eraser") { poly(2f, 18f, 9f, 6f, 22f, 6f, 15f, 18f) }
    val forward = icon("forward") { poly(21f, 12f, 13f, 4f, 13f, 9f, 3f, 9f, 3f, 15f, 13f, 15f, 13f, 20f) }
    val image = icon("image") { poly(2f, 19f, 9f, 9f, 14f, 15f, 17f, 12f, 22f, 19f) }
    val italic = icon("italic") { poly(10f, 4f, 18f, 4f, 14f, 20f, 6f, 20f) }
    val junk = icon("junk") { spikes(4, 10f, 10f, PI_D / 8) }
    val link = icon("link") { rect(2f, 8f, 10f, 16f); rect(14f, 8f, 22f, 16f); rect(9f, 11f, 15f, 13f) }
    val list = icon("list") {
        rect(3f, 5f, 6f, 8f); rect(8f, 5f, 21f, 8f)
        rect(3f, 10.5f, 6f, 13.5f); rect(8f, 10.5f, 21f, 13.5f)
        rect(3f, 16f, 6f, 19f); rect(8f, 16f, 21f, 19f)
    }
    val more = icon("more") { circle(5f, 12f, 2f); circle(12f, 12f, 2f); circle(19f, 12f, 2f) }
    val move = icon("move") { poly(3f, 5f, 15f, 5f, 21f, 12f, 15f, 19f, 3f, 19f) }
    val palette = icon("palette") { circle(12f, 12f, 9f) }
    val quote = icon("quote") { rect(4f, 6f, 10f, 12f); poly(6f, 12f, 10f, 12f, 6f, 18f); rect(14f, 6f, 20f, 12f); poly(16f, 12f, 20f, 12f, 16f, 18f) }
    val reply = icon("reply") { poly(2f, 12f, 10f, 5f, 10f, 10f, 21f, 10f, 21f, 19f, 17f, 19f, 17f, 14f, 10f, 14f, 10f, 19f) }
    val replyAll = icon("replyAll") { poly(1f, 12f, 7f, 6f, 7f, 18f); poly(7f, 12f, 14f, 6f, 14f, 10f, 22f, 10f, 22f, 14f, 14f, 14f, 14f, 18f) }
    val send = icon("send") { poly(3f, 3f, 21f, 12f, 3f, 21f, 6f, 12f) }
    val star = icon("star") { spikes(5, 10f, 4f) }
    val strike = icon("strike") { rect(3f, 11f, 21f, 13.5f); rect(8f, 4f, 16f, 8f); rect(8f, 16.5f, 16f, 20.5f) }
    val textSize = icon("textSize") { rect(3f, 4f, 21f, 8f); rect(10f, 8f, 14f, 20f) }
    val trash = icon("trash") { rect(4f, 4f, 20f, 6.5f); poly(5.5f, 8f, 18.5f, 8f, 17f, 21f, 7f, 21f) }
    val underline = icon("underline") { rect(6f, 3f, 9f, 15f); rect(15f, 3f, 18f, 15f); rect(6f, 12f, 18f, 15f); rect(4f, 18.5f, 20f, 21f) }
    val plus = icon("plus") { poly(10f, 3f, 14f, 3f, 14f, 10f, 21f, 10f, 21f, 14f, 14f, 14f, 14f, 21f, 10f, 21f, 10f, 14f, 3f, 14f, 3f, 10f, 10f, 10f) }
    val chevronLeft = icon("chevronLeft") { poly(15f, 4f, 17f, 6f, 11f, 12f, 17f, 18f, 15f, 20f, 7f, 12f) }
    val chevronRight = icon("chevronRight") { poly(9f, 4f, 7f, 6f, 13f, 12f, 7f, 18f, 9f, 20f, 17f, 12f) }
    val chevronDown = icon("chevronDown") { poly(4f, 9f, 6f, 7f, 12f, 13f, 18f, 7f, 20f, 9f, 12f, 17f) }
    val eye = icon("eye", evenOdd = true) { moveTo(2f, 12f); quadTo(12f, 1f, 22f, 12f); quadTo(12f, 23f, 2f, 12f); close(); circle(12f, 12f, 3f) }
    val eyeOff = icon("eyeOff") { moveTo(2f, 12f); quadTo(12f, 1f, 22f, 12f); quadTo(12f, 23f, 2f, 12f); close(); poly(3f, 4.5f, 4.5f, 3f, 21f, 19.5f, 19.5f, 21f) }
}

@Composable
fun PIcon(icon: ImageVector, desc: String? = null, modifier: Modifier = Modifier, tint: Color = P.text, size: Dp = 20.dp) {
    Icon(icon, desc, modifier.size(size), tint = tint)
}

/* ----------------------------------- Controls ----------------------------------- */

/** Toolbar button. Without the label shown (or with a longer [title]) the button still carries its word. */
@Composable
fun Tb(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    showLabel: Boolean = true,
    iconSize: Dp = 18.dp,
    enabled: Boolean = true,
    title: String? = null,
    filled: Boolean = true,
) {
    val desc = title ?: label.takeIf { !showLabel }
    val m = Modifier
        .clip(Radius)
        .background(if (filled) P.hover else Color.Transparent)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .then(if (desc != null) Modifier.semantics { contentDescription = desc } else Modifier)
        .alpha(if (enabled) 1f else 0.4f)
    if (showLabel) Row(
        m.padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PIcon(icon, null, size = iconSize)
        Text(label, color = P.text, maxLines = 1)
    }
    // Without its label beside it, the placeholder shape carries its word under it in small type.
    else Column(m.padding(horizontal = 5.dp, vertical = 3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PIcon(icon, null, size = iconSize)
        SmallWord(label)
    }
}

/** The word under a placeholder shape on a button that shows no label of its own. */
@Composable
fun SmallWord(word: String, color: Color = P.text) = Text(word, color = color, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)

@Composable
fun PomboInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    shape: Shape = Radius,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false,
    containerColor: Color = P.pane,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // A value replaced from outside (a suggestion picked) puts the cursor at its end.
    var field by remember { mutableStateOf(TextFieldValue(value)) }
    if (field.text != value) field = TextFieldValue(value, TextRange(value.length))
    BasicTextField(
        field,
        { field = it; if (it.text != value) onValueChange(it.text) },
        modifier.clip(shape).background(containerColor).border(1.dp, P.border, shape),
        readOnly = readOnly,
        textStyle = TextStyle(color = P.text, fontSize = 14.sp),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(P.accent),
        decorationBox = { inner ->
            Row(
                Modifier.heightIn(min = 38.dp).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                leadingIcon?.invoke()
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty() && placeholder != null) Text(placeholder, color = P.muted, fontSize = 14.sp, maxLines = 1)
                    inner()
                }
                trailingIcon?.invoke()
            }
        },
    )
}

/** Bordered box showing the selected option; tapping opens the list of options. */
@Composable
fun <T> Select(selected: T, options: List<Pair<T, String>>, onSelect: (T) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().clip(Radius).background(P.pane).border(1.dp, P.border, Radius)
                .clickable(role = Role.DropdownList) { open = true }
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                options.firstOrNull { it.first == selected }?.second ?: "",
                Modifier.weight(1f), color = P.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            PIcon(PI.chevronDown, null, tint = P.muted, size = 16.dp)
        }
        DropdownMenu(open, { open = false }, containerColor = P.pane) {
            options.forEach { (v, label) ->
                DropdownMenuItem(text = { Text(label, color = P.text) }, onClick = { open = false; onSelect(v) })
            }
        }
    }
}

@Composable
fun Hint(text: String, modifier: Modifier = Modifier, color: Color = P.muted) {
    Text(text, modifier, color = color, fontSize = 12.5.sp)
}

@Composable
fun Fieldset(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(Radius).background(P.pane).border(1.dp, P.border, Radius).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = P.text, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun Labeled(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = P.muted, fontSize = 12.5.sp)
        content()
    }
}

@Composable
fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Radius)
            .toggleable(checked, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked, null,
            colors = CheckboxDefaults.colors(checkedColor = P.accent, uncheckedColor = P.muted, checkmarkColor = P.onAccent),
        )
        Spacer(Modifier.width(8.dp))
        Text(label, Modifier.weight(1f), color = P.text)
    }
}

@Composable
fun BorderButton(label: String, onClick: () -> Unit, bg: Color = Color.Transparent) {
    Text(
        label,
        Modifier.clip(Radius).background(bg).border(1.dp, P.border, Radius)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = P.text,
    )
}

@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, enabled: Boolean = true, icon: ImageVector? = null) {
    Row(
        Modifier.clip(Radius).background(P.accent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon?.let { PIcon(it, null, tint = P.onAccent, size = 16.dp) }
        Text(label, color = P.onAccent, fontWeight = FontWeight.SemiBold)
    }
}

/** Placeholder logo: one solid rounded square in the brand blue. */
@Composable
fun AppLogo(size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size).clip(RoundedCornerShape(size * 0.22f)).background(PomboBlue))
}

/** Short message at the bottom; it goes away by itself after about 3 s. */
@Composable
fun Toast(message: String?, onDismiss: () -> Unit, bottom: Dp = 24.dp) {
    if (message == null) return
    val dismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(message) { delay(3000); dismiss() }
    Box(Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = bottom), contentAlignment = Alignment.BottomCenter) {
        Text(
            message,
            Modifier.widthIn(max = 480.dp).clip(Radius).background(Color(0xE6222228)).padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
        )
    }
}

@Composable
fun StarButton(on: Boolean, onClick: () -> Unit) {
    PIcon(
        PI.star,
        if (on) "Favorita" else "Marcar como favorita",
        Modifier.clip(Radius).clickable(role = Role.Button, onClick = onClick).padding(6.dp),
        tint = if (on) Color(0xFFE8A200) else P.muted,
        size = 18.dp,
    )
}

/** Contact suggestions for the last address being typed (after the final ',' or ';'); picking replaces it. */
@Composable
fun AddressSuggestions(vm: MailViewModel, value: String, onPick: (String) -> Unit) {
    val cut = value.lastIndexOfAny(charArrayOf(',', ';')) + 1
    val last = value.substring(cut).trim()
    if (last.isEmpty()) return
    val found = remember(vm.contacts, last) { suggest(vm.contacts, last, limit = 5) }
    if (found.isEmpty()) return
    val head = value.substring(0, cut).trimEnd().let { if (it.isEmpty()) "" else "$it " }
    Column(Modifier.fillMaxWidth().clip(Radius).background(P.pane).border(1.dp, P.border, Radius)) {
        found.forEach { c ->
            Column(
                Modifier.fillMaxWidth().clickable { onPick(head + c.address() + ", ") }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(c.display, color = P.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.name.isNotBlank()) Text(c.email, color = P.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
