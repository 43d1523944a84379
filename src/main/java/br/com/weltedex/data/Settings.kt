package br.com.weltedex.data

/** Preferências do app. A assinatura (e o visual das pastas) são por conta. */
data class Settings(
    val theme: ThemePref = ThemePref.SYSTEM,
    val layout: LayoutPref = LayoutPref.VERTICAL,
    /** Largura da lista na visualização horizontal. 0 = padrão. */
    val listWidth: Int = 0,
    val signature: String = "",
    val signatureMode: SignatureMode = SignatureMode.EDITOR,
    val signatureHtml: String = "",
    val signatureFileName: String = "",
    val collapsedFolders: Set<String> = emptySet(),
    val saveSent: Boolean = true,
    val remoteAll: Boolean = false,
    val hiddenCalendars: Set<Long> = emptySet(),
    /** Agrupar a lista de mensagens em conversas. */
    val threads: Boolean = true,
    /** Incluir a pasta Enviados nos destinatários para autocompletar e nos endereços da agenda. */
    val collectSent: Boolean = true,
    /** Colorir os ícones das pastas; desligado, usa a mesma cor do texto. */
    val colorIcons: Boolean = true,
    /** Verificar atualizações do app por conta própria. Desligado, só manualmente. */
    val autoUpdate: Boolean = true,
    /** Notificar chegada de e-mail novo em segundo plano. */
    val notify: Boolean = true,
    /** Intervalo de consulta, em minutos (entre 15 e 1440 ao carregar). */
    val notifyMinutes: Int = 15,
    /** Mostrar as notificações na tela de bloqueio. */
    val notifyLockScreen: Boolean = false
)
