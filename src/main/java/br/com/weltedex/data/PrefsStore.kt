package br.com.weltedex.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Store de preferências. As chaves que podem variar por conta (assinatura, pastas
 * recolhidas) guardam um sufixo "@email" — cada conta mantém as suas. Já os dados
 * globais (tema, layout) mantêm a chave simples, para valer como padrão em toda conta.
 */
class PrefsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("preferencias", Context.MODE_PRIVATE)

    private fun accountKey(key: String, account: String?) =
        if (account == null) key else "$key@$account"

    /** Valor texto de uma chave por conta: usa a da conta, cai no legado global, ou vazio. */
    private fun textPref(key: String, account: String?): String =
        prefs.getString(accountKey(key, account), null) ?: prefs.getString(key, "") ?: ""

    fun load(account: String? = null): Settings {
        val theme = runCatching {
            // A missing key makes `!!` throw, and so does an unknown name. Either way the theme
            // falls back to SYSTEM.
            ThemePref.valueOf(prefs.getString("theme", null)!!)
        }.getOrDefault(ThemePref.SYSTEM)
        // Enquanto a chave layoutV071 não for gravada, vale a visualização vertical;
        // depois dela, vale o layout salvo.
        val layout = if (prefs.getBoolean("layoutV071", false))
            runCatching { LayoutPref.valueOf(prefs.getString("layout", null)!!) }
                .getOrDefault(LayoutPref.VERTICAL)
        else LayoutPref.VERTICAL
        val listWidth = prefs.getInt("listWidth", 0)
        val signature = textPref("signature", account)
        val saveSent = prefs.getBoolean("saveSent", true)
        val remoteAll = prefs.getBoolean("remoteAll", false)
        val threads = prefs.getBoolean("threads", true)
        val collectSent = prefs.getBoolean("collectSent", true)
        val colorIcons = prefs.getBoolean("colorIcons", true)
        val autoUpdate = prefs.getBoolean("autoUpdate", true)
        val notify = prefs.getBoolean("notify", true)
        // The value is clamped on read only, so a stored 5 loads as 15 and 2000 loads as 1440.
        val notifyMinutes = prefs.getInt("notifyMinutes", 15).coerceIn(15, 1440)
        val notifyLockScreen = prefs.getBoolean("notifyLockScreen", false)
        // With no stored mode, textPref returns "" and valueOf throws, which falls back to EDITOR.
        val signatureMode = runCatching {
            SignatureMode.valueOf(textPref("signatureMode", account))
        }.getOrDefault(SignatureMode.EDITOR)
        val signatureHtml = textPref("signatureHtml", account)
        val signatureFileName = textPref("signatureFileName", account)
        val collapsedFolders: Set<String> = runCatching {
            // Blank text is read as an empty array. Malformed JSON yields an empty set.
            val raw = textPref("collapsedFolders", account).ifBlank { "[]" }
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }.getOrDefault(emptySet())
        val hiddenCalendars: Set<Long> = runCatching {
            val arr = JSONArray(prefs.getString("hiddenCalendars", "[]"))
            (0 until arr.length()).map { arr.getLong(it) }.toSet()
        }.getOrDefault(emptySet())
        return Settings(theme, layout, listWidth, signature, signatureMode,
            signatureHtml, signatureFileName, collapsedFolders, saveSent, remoteAll,
            hiddenCalendars, threads, collectSent, colorIcons, autoUpdate, notify,
            notifyMinutes, notifyLockScreen)
    }

    /**
     * With a null account, the per-account keys are written without a suffix. They then serve as
     * the fallback for every account that has no value of its own.
     */
    fun save(s: Settings, account: String? = null) {
        prefs.edit()
            .putString("theme", s.theme.name)
            .putString("layout", s.layout.name)
            .putBoolean("layoutV071", true)  // a partir daqui o valor salvo vale
            .putInt("listWidth", s.listWidth)
            .putBoolean("saveSent", s.saveSent)
            .putBoolean("remoteAll", s.remoteAll)
            .putBoolean("threads", s.threads)
            .putBoolean("collectSent", s.collectSent)
            .putBoolean("colorIcons", s.colorIcons)
            .putBoolean("autoUpdate", s.autoUpdate)
            .putBoolean("notify", s.notify)
            .putInt("notifyMinutes", s.notifyMinutes)
            .putBoolean("notifyLockScreen", s.notifyLockScreen)
            .putString("hiddenCalendars", JSONArray(s.hiddenCalendars.toList()).toString())
            .putString(accountKey("signature", account), s.signature)
            .putString(accountKey("signatureMode", account), s.signatureMode.name)
            .putString(accountKey("signatureHtml", account), s.signatureHtml)
            .putString(accountKey("signatureFileName", account), s.signatureFileName)
            .putString(accountKey("collapsedFolders", account), JSONArray(s.collapsedFolders.toList()).toString())
            .apply()
    }

    /** Remove as chaves de uma conta ao excluí-la. */
    fun clearAccount(account: String) {
        val editor = prefs.edit()
        // This also removes "mark@account", since that key ends with the same suffix.
        prefs.all.keys.filter { it.endsWith("@$account") }.forEach { editor.remove(it) }
        editor.apply()
    }

    /** Marco da caixa de entrada da conta. */
    fun inboxMark(account: String): String? = prefs.getString("mark@$account", null)

    fun setInboxMark(account: String, mark: String) {
        prefs.edit().putString("mark@$account", mark).apply()
    }

    /** Já mostrou o aviso do sistema para ligar notificações? */
    var askedNotifications: Boolean
        get() = prefs.getBoolean("askedNotifications", false)
        set(v) { prefs.edit().putBoolean("askedNotifications", v).apply() }

    /** Instante da última consulta de atualização. */
    var lastUpdateCheck: Long
        get() = prefs.getLong("lastUpdateCheck", 0L)
        set(v) { prefs.edit().putLong("lastUpdateCheck", v).apply() }

    /**
     * This wipes every key, including inbox marks and askedNotifications.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
