/*
 * Checks and dispatches a draft. SendAction holds the view model, editor, signature and state
 * holders so it can serve as a no-argument callback that forwards them to send.
 */
package br.com.weltedex.ui

import androidx.compose.runtime.MutableState

// Sends the current draft when invoked.
class SendAction(
    private val vm: MailViewModel,
    private val editor: RichEditorState,
    private val sigHtml: String?,
    private val draftState: MutableState<Draft>,
    private val withSigState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        send(vm, editor, sigHtml, draftState, withSigState)
    }
}

internal fun send(
    vm: MailViewModel,
    editor: RichEditorState,
    sigHtml: String?,
    draft: MutableState<Draft>,
    withSig: MutableState<Boolean>,
) {
    // isBlank treats whitespace-only text as empty, so a To of "  " with no Cc or Bcc still counts
    // as having no recipient.
    if (draft.value.to.isBlank() && draft.value.cc.isBlank() && draft.value.bcc.isBlank()) {
        vm.message = "Informe pelo menos um destinatário"
        return
    }
    // The signature is attached only when the toggle is on and a signature exists. For example, an
    // active toggle with a null sigHtml passes false.
    vm.send(draft.value, editor.html(), editor.text(), withSig.value && sigHtml != null)
}
