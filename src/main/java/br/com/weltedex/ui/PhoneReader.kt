package br.com.weltedex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import br.com.weltedex.mail.TextToHtml

/** O leitor em tela estreita: as mesmas peças do [ReaderPane], com o botão Voltar no cabeçalho. */
@Composable
fun PhoneReader(vm: MailViewModel, modifier: Modifier = Modifier) {
    val d = vm.detail
    Column(modifier.background(P.pane)) {
        ReaderHead(vm, d)
        if (d == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = P.accent, trackColor = Color.Transparent)
        } else {
            val allow = vm.remoteAllowed(d)
            val html = d.html
            if (html != null && !allow && REMOTE.containsMatchIn(html)) RemoteBar(vm, d)
            Attachments(vm, d)
            Box(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
                HtmlView(html = html ?: TextToHtml.render(d.text), allowRemote = allow && html != null)
            }
        }
    }
}
