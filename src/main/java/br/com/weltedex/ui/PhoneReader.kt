package br.com.weltedex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** O leitor em tela estreita: as mesmas peças do [ReaderPane], com o botão Voltar no cabeçalho. */
@Composable
fun PhoneReader(vm: MailViewModel, modifier: Modifier = Modifier) = ReaderContent(vm, modifier)
