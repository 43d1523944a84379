package br.com.weltedex.ui

/** Estado da expansão de uma conversa; [toggle] expande/colapsa. */
class ThreadInfo(val count: Int, val open: Boolean, val unread: Int, val toggle: () -> Unit)
