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
    /**
     * Passes the state holders, not their values, so send reads the draft when invoked.
     */
    override fun invoke(): Unit {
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
    // A draft with no recipient is refused by the mail client, whose error the view model shows.
    // The signature goes out only if one exists and the user did not remove it for this message.
    vm.send(draft.value, editor.html(), editor.text(), withSig.value && sigHtml != null)
}
