/*
 * Private () -> Unit callback forwarding to the view model's closeReader, visible only inside this
 * file.
 */
package br.com.weltedex.ui

private class CloseReaderAction(private val vm: MailViewModel) : () -> Unit {
    override fun invoke() = vm.closeReader()
}
