package br.com.weltedex.ui

import androidx.compose.runtime.MutableState

// Closes the compose window, asking for confirmation when the draft is dirty.
class CloseAction(
    private val dirty: Boolean,
    private val vm: MailViewModel,
    private val confirmDiscardState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * dirty is fixed when this object is built, so a later edit needs a new CloseAction.
     */
    override fun invoke(): Unit {
        close(dirty, vm, confirmDiscardState)
    }
}
