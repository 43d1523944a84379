package br.com.weltedex.ui

/**
 * Wraps addAccount as a no-argument callback bound to one view model.
 */
internal class SettingsSpaceAddAccount(private val receiver: MailViewModel) :
    (() -> Unit) {
    override fun invoke() {
        receiver.addAccount()
    }
}
