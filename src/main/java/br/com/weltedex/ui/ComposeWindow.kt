/*
 * Renders the message composer as a dark overlay holding either a centered card or a full-screen
 * pane, chosen by the available width. The draft, the Cc/Bcc visibility flags, the signature
 * toggle and the discard-dialog flag are kept as state objects and passed whole to the field,
 * close and send helpers, so those helpers and this layout read and write the same values.
 * Attachments from the system document picker are appended to the draft, and the discard dialog at
 * the end is drawn while its flag is true.
 */
package br.com.weltedex.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * O compositor como uma janela que flutua sobre o app, em vez de uma página que troca a tela.
 *
 * Em tela larga vira um cartão centralizado; em tela estreita, ocupa a tela inteira. Fechar com
 * alterações pede confirmação antes de descartar o rascunho.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComposeWindow(vm: MailViewModel, initial: Draft) {
    // Keyed on initial, so a different incoming draft resets the edit state. The state object
    // itself is kept so that ToField, CcField, SubjectField, AttachmentChips and SendAction can
    // share it.
    val draftState = remember(initial) { mutableStateOf(initial) }
    var draft by draftState
    val showCcState = remember(initial) { mutableStateOf(initial.cc.isNotBlank()) }
    val showBccState = remember(initial) { mutableStateOf(initial.bcc.isNotBlank()) }
    val showCc by showCcState
    val showBcc by showBccState
    // Not keyed on initial, unlike the states above. Only the dialog at the end sets it to false;
    // its state object is also handed to CloseAction.
    val confirmDiscardState = remember { mutableStateOf(false) }
    var confirmDiscard by confirmDiscardState

    val editor = rememberRichEditor(initial, initialHtml = initial.body)
    // Recomputed only when vm.settings changes. A null result removes the whole signature preview
    // block further down.
    val sigHtml = remember(vm.settings) { vm.signatureHtml() }
    // The signature is included by default for each new initial draft. It can be turned off for
    // just this message.
    val withSignatureState = remember(initial) { mutableStateOf(true) }
    var withSignature by withSignatureState

    // Draft is compared by equality against the value it started from. Any editor change also
    // counts: typing one character makes version greater than 0 and dirty true, even when no field
    // of draft differs.
    val dirty = draft != initial || editor.version > 0
    val close = CloseAction(dirty, vm, confirmDiscardState)
    // If the user cancels, the list is empty and attachments stay as they were. Picking the same
    // file twice appends it twice, because nothing removes repeats.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> draft = draft.copy(attachments = draft.attachments + uris.map { vm.describe(it) }) }

    // Receives the editor, the signature HTML and the shared draft and signature-toggle states, so
    // a send sees the current values of all of them.
    val send = SendAction(vm, editor, sigHtml, draftState, withSignatureState)

    // Atrás fecha a janela, não o app — mas pergunta antes de jogar um rascunho fora.
    BackHandler { close() }

    // Barreira escura sobre o fundo. O `clickable` sem indicação engole o toque, para que ele não
    // chegue ao que está por baixo da janela.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 760dp is the breakpoint between the card and full screen. On a 1200dp-wide screen the
        // card would be 0.92 × 1200 = 1104dp, so widthIn caps it at 920dp. Its height is 90% of
        // the available height, capped at 760dp.
        val windowed = maxWidth >= 760.dp
        val shape = RoundedCornerShape(if (windowed) 10.dp else 0.dp)
        val frame = if (windowed) {
            Modifier
                .widthIn(max = 920.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = 760.dp)
                .fillMaxSize(0.9f)
                .border(1.dp, P.border, shape)
        } else {
            // Full screen uses a 0dp corner radius, so the clip below leaves the corners square.
            Modifier.fillMaxSize()
        }
        Column(
            frame
                .clip(shape)
                .background(P.pane)
                // A janela sobe com o teclado em vez de se esconder debaixo dele.
                .imePadding(),
        ) {
            // Cabeçalho próprio: é a janela, não o app atrás, que diz o que está acontecendo.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(P.side)
                    .then(if (windowed) Modifier else Modifier.statusBarsPadding()),
            ) {
                // The card sits away from the system bars, so only the full-screen layout needs
                // the status-bar padding applied above.
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While vm.sending is true, the send button is replaced by the spinner, so
                    // this row offers no second send until it turns false.
                    if (vm.sending) {
                        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = P.accent, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Enviando…", color = P.text)
                        }
                    } else {
                        PrimaryButton("Enviar", icon = PI.send, onClick = { send() })
                    }
                    Tb(PI.clip, "Anexar", { picker.launch(arrayOf("*/*")) })
                    // The weighted spacer takes the leftover width, which pushes the close button
                    // to the end of the row.
                    Spacer(Modifier.weight(1f))
                    Tb(PI.x, "Fechar", { close() }, showLabel = false)
                }
                Divider()
            }

            Column(Modifier.fillMaxWidth()) {
                // Os campos ficam num bloco único, com os rótulos alinhados à direita.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A fixed label width keeps every field's input starting at the same x. The
                    // width is narrower on small screens.
                    val labelW = if (windowed) 76.dp else 68.dp
                    // Each field uses one shared layout: a single-line, right-aligned label and a
                    // content box that takes all remaining width.
                    @Composable
                    fun field(label: String, content: @Composable () -> Unit) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                label,
                                Modifier.width(labelW).padding(end = 8.dp),
                                color = P.muted,
                                textAlign = TextAlign.End,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Box(Modifier.weight(1f)) { content() }
                        }
                    }
                    val kbEmail = KeyboardOptions(keyboardType = KeyboardType.Email)

                    field("De") { AccountLabel(vm)() }
                    // Only the To field receives the Cc/Bcc visibility states, besides the reads
                    // just below.
                    field("Para") { ToField(vm, draftState, kbEmail, showCcState, showBccState)() }
                    // Hiding the row does not clear the draft's cc text. It is only no longer
                    // shown.
                    if (showCc) field("Cc") { CcField(draftState, kbEmail, vm)() }
                    if (showBcc) field("Cco") { BccField(draftState, kbEmail, vm)() }
                    field("Assunto") { SubjectField(draftState)() }
                }
            }
            Divider()
            // Barra de formato logo acima da área de escrita.
            RichToolbar(editor, Modifier.fillMaxWidth().background(P.side), onMessage = { vm.message = it })
            Divider()
            // weight(1f) gives the editor all height left over after the fixed-size header,
            // fields, signature and attachments. Only the editor grows or shrinks.
            RichEditorField(editor, Modifier.weight(1f).fillMaxWidth(), hint = "Escreva sua mensagem…")

            // Prévia da assinatura, que pode ser removida só desta mensagem.
            if (sigHtml != null) {
                Divider()
                Column(Modifier.fillMaxWidth().background(Color.White)) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (withSignature) "Assinatura" else "Sem assinatura nesta mensagem",
                            Modifier.weight(1f), color = LightPombo.muted, fontSize = 12.5.sp,
                        )
                        // Flips the state that SendAction also holds, so the choice applies to
                        // this send only.
                        Text(
                            if (withSignature) "Remover" else "Incluir",
                            Modifier.clip(Radius).clickable { withSignature = !withSignature }.padding(8.dp),
                            color = PomboBlue, fontSize = 12.5.sp,
                        )
                    }
                    // The preview is capped at 110dp and scrolls inside that height, so a long
                    // signature cannot push the editor off screen.
                    if (withSignature) HtmlPreview(sigHtml, Modifier.fillMaxWidth().heightIn(max = 110.dp).verticalScroll(rememberScrollState()))
                }
            }

            // The chip row and its divider exist only while at least one attachment is present.
            if (draft.attachments.isNotEmpty()) {
                Divider()
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    AttachmentChips(draftState)
                }
            }
            // Em tela cheia, a borda inferior da janela respeita a barra de navegação.
            if (!windowed) Spacer(Modifier.navigationBarsPadding())
        }
    }

    // The dialog sits outside the overlay box. Dismissing it or choosing to keep writing only
    // clears the flag and leaves the draft as it is; only "Descartar" calls vm.closeCompose.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = { TextButton(onClick = { confirmDiscard = false; vm.closeCompose() }) { Text("Descartar") } },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Continuar escrevendo") } },
            title = { Text("Descartar esta mensagem?") },
            text = { Text("Você perderá o que escreveu até aqui.") },
            containerColor = P.pane,
        )
    }
}
