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
    override fun invoke() {
        close(dirty, vm, confirmDiscardState)
    }
}

internal fun close(dirty: Boolean, vm: MailViewModel, confirm: MutableState<Boolean>) {
    // With no changes the window closes at once; otherwise the discard dialog decides.
    if (dirty) confirm.value = true else vm.closeCompose()
}
