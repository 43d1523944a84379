package br.com.weltedex.mail

/**
 * Uma página da caixa. [nextBefore] é a posição para a próxima chamada
 * (null = não há mais mensagens); [total] é o número de mensagens da caixa.
 */
data class MessagePage(
    val messages: List<MessageSummary>,
    val nextBefore: Int?,
    val total: Int,
)
