package br.com.weltedex.ui

import androidx.compose.runtime.MutableState

// Sends the current draft when invoked.
class SendAction(
    private val vm: MailViewModel,
    private val editor: RichEditorState,
    private val sigHtml: String,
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
