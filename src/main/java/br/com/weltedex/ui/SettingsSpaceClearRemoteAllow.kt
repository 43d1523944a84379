/*
 * Adapts vm.clearRemoteAllow into a plain () -> Unit callback object.
 */
package br.com.weltedex.ui

internal class SettingsSpaceClearRemoteAllow(private val vm: MailViewModel) :
    (() -> Unit) {
    override fun invoke() {
        vm.clearRemoteAllow()
    }
}
