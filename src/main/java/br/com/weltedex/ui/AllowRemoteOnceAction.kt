/*
 * Adapts the view model's allowRemoteOnce call into a plain () -> Unit callback.
 */
package br.com.weltedex.ui

internal class AllowRemoteOnceAction(private val vm: MailViewModel) : () -> Unit {
    override fun invoke() = vm.allowRemoteOnce()
}
