/*
 * Wraps a native rich-text EditText for Compose. It provides a remembered editor state, the field
 * that hosts the view, a horizontally scrolling formatting toolbar, and a read-only HTML preview.
 * Toolbar buttons call methods on RichEditorState such as toggle, setColor, setSize, insertLink,
 * insertImage and clearFormat. Those calls act on whatever view the field attached to the same
 * state. Button highlights are read back from state.active, bullet and quote. Picked images are
 * imported on the IO dispatcher, and a failed import is reported through onMessage.
 */
package br.com.weltedex.ui

import android.content.Context
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.LocaleList
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Cores do menu de texto; `null` volta à cor automática. */
private val TEXT_COLORS: List<Pair<Int?, String>> = listOf(
    null to "Automática",
    0xFF15141A.toInt() to "Preto",
    0xFF5B5B66.toInt() to "Cinza",
    0xFFC50042.toInt() to "Vermelho",
    0xFFE65100.toInt() to "Laranja",
    0xFF2E7D32.toInt() to "Verde",
    0xFF0061E0.toInt() to "Azul",
    0xFF8E24AA.toInt() to "Roxo",
)

/** Estado do editor rico, recriado quando [key] muda. */
@Composable
fun rememberRichEditor(key: Any?, initialHtml: String): RichEditorState =
    remember(key) { RichEditorState(initialHtml) }

/** Campo de texto rico do app, implementado sobre o [PomboEditText]. */
@Composable
fun RichEditorField(
    state: RichEditorState,
    modifier: Modifier = Modifier,
    hint: String = "",
    minLines: Int = 6,
) {
    // A new state (its key changed) gets a new view, which the factory attaches it to.
    key(state) { AndroidView(
        factory = { ctx ->
            PomboEditText(ctx).apply {
                setBackgroundColor(AndroidColor.WHITE)
                setTextColor(0xFF15141A.toInt())
                setHintTextColor(0xFF8A8A95.toInt())
                setLinkTextColor(0xFF0061E0.toInt())
                setHint(hint)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setLineSpacing(0f, 1.15f)
                setGravity(Gravity.TOP or Gravity.START)
                // Converts 14dp to whole pixels, truncating. At density 2.0 this gives 28px, so
                // the left and right padding become 30px and the top and bottom 28px.
                val pad = (14 * resources.displayMetrics.density).toInt()
                setPadding(pad + 2, pad, pad + 2, pad)
                // The combined flags allow multi-line input with sentence capitalisation and
                // autocorrect; isSingleLine = false below keeps the view from collapsing to one
                // line.
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                isSingleLine = false
                this.minLines = minLines
                // Sets both the keyboard's hint locale and the text locale to PtBr, so the
                // keyboard and the text share one locale.
                imeHintLocales = LocaleList(PtBr)
                textLocale = PtBr
                isVerticalScrollBarEnabled = true
                // The factory runs once per key(state), so each state is attached to exactly one
                // freshly built view.
                state.attach(this)
            }
        },
        modifier = modifier,
    ) }
}

/** Barra de formatação do [RichEditorState]; [allowImages] mostra o botão de
 *  inserir imagem. */
@Composable
fun RichToolbar(
    state: RichEditorState,
    modifier: Modifier = Modifier,
    allowImages: Boolean = true,
    onMessage: (String) -> Unit = {},
) {
    // The context is captured here so the image-import coroutine can use it after the picker
    // returns.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var linkDialog by remember { mutableStateOf(false) }
    // A null uri means nothing was picked, and it is ignored. Otherwise the suspend import is
    // launched in the composition's coroutine scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            scope.launch { insertPickedImage(state, onMessage, ctx, it) }
        }
    }

    // The row scrolls horizontally, so every button stays reachable on narrow screens instead of
    // being squeezed.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Each inline-style button is highlighted while its Fmt value is in state.active, and
        // tapping it toggles that style.
        FmtButton(PI.bold, "Negrito", Fmt.BOLD in state.active) {
            state.toggle(Fmt.BOLD)
        }
        FmtButton(PI.italic, "Itálico", Fmt.ITALIC in state.active) {
            state.toggle(Fmt.ITALIC)
        }
        FmtButton(PI.underline, "Sublinhado", Fmt.UNDERLINE in state.active) {
            state.toggle(Fmt.UNDERLINE)
        }
        FmtButton(PI.strike, "Tachado", Fmt.STRIKE in state.active) {
            state.toggle(Fmt.STRIKE)
        }
        ColorButton(state)
        SizeButton(state)
        FmtButton(PI.list, "Lista", state.bullet) { state.toggleBullet() }
        FmtButton(PI.quote, "Citação", state.quote) { state.toggleQuote() }
        // The link button is never highlighted; it only opens the dialog below.
        FmtButton(PI.link, "Link", false) { linkDialog = true }
        if (allowImages) {
            FmtButton(PI.image, "Inserir imagem", false) { picker.launch("image/*") }
        }
        FmtButton(PI.eraser, "Limpar formatação", false) { state.clearFormat() }
    }

    if (linkDialog) {
        // url and label are remembered inside the if block, so they leave composition when the
        // dialog closes and start empty on every reopening.
        var url by remember { mutableStateOf("") }
        var label by remember { mutableStateOf("") }
        // When no view is attached, or the selection is collapsed, this is false, and the dialog
        // also asks for the link's text.
        val hasSel = state.view?.let { it.selectionStart != it.selectionEnd } == true
        AlertDialog(
            onDismissRequest = { linkDialog = false },
            confirmButton = {
                TextButton({
                    // The dialog closes first. A URL that is empty or only whitespace inserts
                    // nothing, and when the label field was hidden, label stays empty.
                    linkDialog = false
                    if (url.isNotBlank()) state.insertLink(url, label)
                }) { Text("Adicionar") }
            },
            dismissButton = {
                TextButton({ linkDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Inserir link") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Labeled("Endereço") {
                        OutlinedTextField(value = url, onValueChange = { url = it }, singleLine = true)
                    }
                    if (!hasSel) {
                        Labeled("Texto (opcional)") {
                            OutlinedTextField(value = label, onValueChange = { label = it }, singleLine = true)
                        }
                    }
                }
            },
            containerColor = P.pane,
        )
    }
}

/** Importa a imagem escolhida fora da thread principal e a insere no cursor. */
private suspend fun insertPickedImage(state: RichEditorState, onMessage: (String) -> Unit, ctx: Context, uri: Uri) {
    // EditorImages.import runs off the main thread, and a null result counts as a failed read.
    val name = withContext(Dispatchers.IO) { EditorImages.import(ctx, uri) }
    if (name != null) state.insertImage(name) else onMessage("Não foi possível ler a imagem")
}

@Composable
private fun FmtButton(icon: ImageVector, desc: String, on: Boolean, onClick: () -> Unit) {
    val color = if (on) P.accent else P.text
    // Modifier order matters here: the clip comes before the background and clickable, so both the
    // highlight and the ripple are rounded. The padding comes last, so it sits inside the touch
    // area.
    Column(
        modifier = Modifier
            .widthIn(min = 38.dp)
            .clip(Radius)
            .background(if (on) P.accentSoft else Color.Transparent)
            .clickable(onClickLabel = desc, role = Role.Button, onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and caption share one tint, so an active button shows the accent colour in both.
        PIcon(icon, desc, tint = color, size = 18.dp)
        SmallWord(desc, color)
    }
}

@Composable
private fun ColorButton(state: RichEditorState) {
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the palette button, so the menu opens from the button's
    // position.
    Box(contentAlignment = Alignment.TopStart) {
        FmtButton(PI.palette, "Cor do texto", false) { open = true }
        DropdownMenu(open, { open = false }, containerColor = P.pane) {
            // The "Automática" entry has a null colour. Its swatch is painted with P.text, and
            // setColor receives null.
            TEXT_COLORS.forEach { (c, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    leadingIcon = {
                        Box(
                            Modifier
                                .size(12.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(c?.let { Color(it) } ?: P.text)
                        )
                    },
                    onClick = { open = false; state.setColor(c) },
                )
            }
        }
    }
}

@Composable
private fun SizeButton(state: RichEditorState) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        FmtButton(PI.textSize, "Tamanho do texto", false) { open = true }
        DropdownMenu(open, { open = false }, containerColor = P.pane) {
            // Each ratio is passed unchanged to setSize. The menu label previews it at 13sp times
            // the ratio, so "Grande" shows at 16.9sp.
            listOf(0.85f to "Pequeno", 1f to "Normal", 1.3f to "Grande", 1.7f to "Enorme")
                .forEach { (r, name) ->
                    DropdownMenuItem(
                        text = { Text(name, fontSize = (13 * r).sp) },
                        onClick = { open = false; state.setSize(r) },
                    )
                }
        }
    }
}

/** Preview somente-leitura de HTML. Fim de célula de tabela vira espaço e fim
 *  de linha vira quebra de linha. */
@Composable
fun HtmlPreview(html: String, modifier: Modifier) {
    // The preview is not keyed, so one TextView is reused and only its text changes.
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                setTextColor(0xFF15141A.toInt())
                setLinkTextColor(0xFF0061E0.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setBackgroundColor(AndroidColor.WHITE)
                // Uses the same dp-to-pixel truncation as the editor field: 10dp at density 3.0
                // gives 30px on every side.
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
        },
        modifier = modifier,
        update = { tv ->
            if (tv.tag != html) {
                tv.tag = html
                // Case-insensitive replacements turn "<tr><td>a</td><td>b</td></tr>" into
                // "<tr><td>a <td>b <br>", so cells read as space-separated words and rows as
                // lines.
                val expanded = html
                    .replace(Regex("""(?i)</t[dh]>"""), " ")
                    .replace(Regex("""(?i)</tr>"""), "<br>")
                // The expanded markup is parsed by the same RichEditorState.fromHtml the editor
                // relies on, using the view's own context.
                tv.text = RichEditorState.fromHtml(tv.context, expanded, null)
            }
        },
    )
}
