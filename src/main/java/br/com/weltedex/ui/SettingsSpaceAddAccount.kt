/*
 * Adapts vm.addAccount into a plain () -> Unit callback object.
 */
package br.com.weltedex.ui

internal class SettingsSpaceAddAccount(private val vm: MailViewModel) :
    (() -> Unit) {
    override fun invoke() {
        vm.addAccount()
    }
}
