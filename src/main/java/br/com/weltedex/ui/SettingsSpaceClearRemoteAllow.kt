package br.com.weltedex.ui

/**
 * Wraps clearRemoteAllow as a no-argument callback bound to one view model.
 */
internal class SettingsSpaceClearRemoteAllow(private val receiver: MailViewModel) :
    (() -> Unit) {
    override fun invoke() {
        receiver.clearRemoteAllow()
    }
}
