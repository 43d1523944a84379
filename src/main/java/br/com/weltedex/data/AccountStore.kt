/*
 * Persists a list of mail accounts as a JSON array under "accounts" in private SharedPreferences,
 * keeping each password apart under "pw:<email>" after passing it through Vault. The constructor
 * first folds the older single-account keys into that layout. Reads rebuild Account objects by
 * pairing each JSON entry with its stored password, dropping entries that fail to parse or lack
 * one. Writes replace or append by email and rewrite the whole array. A "current" key tracks the
 * selected account, and a separate lowercase set under "remoteAllow" records senders whose remote
 * content is permitted.
 */
package br.com.weltedex.data

import android.content.Context

import br.com.weltedex.mail.MailConfig
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig

import org.json.JSONArray
import org.json.JSONObject

/** Armazena as contas em SharedPreferences, com a senha protegida pelo Keystore (Vault). */
class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("conta", Context.MODE_PRIVATE)

    init {
        migrate()
    }

    // Formato antigo (1 conta em "account", senha em "password") -> lista "accounts" com "pw:<email>".
    private fun migrate() {
        val old = prefs.getString("account", null) ?: return
        val oldEncPw = prefs.getString("password", null)
        // A malformed old entry, or one with no "email", aborts silently before the old keys are
        // removed, so the migration is tried again on the next construction.
        runCatching {
            val j = JSONObject(old)
            val email = j.getString("email")
            val e = prefs.edit()
                .putString("accounts", JSONArray().put(j).toString())
                .putString("current", email)
            if (oldEncPw != null) e.putString("pw:$email", oldEncPw)
            // The old keys are dropped in the same edit that writes the new ones, so later
            // constructions find no "account" and return at once.
            e.remove("account").remove("password").apply()
        }
    }

    private fun parse(j: JSONObject): Account? = runCatching {
        val email = j.getString("email")
        val imap = j.getJSONObject("imap").server()
        val smtp = j.getJSONObject("smtp").server()
        // An entry with no stored password returns null, and so does any parse or decrypt failure
        // through getOrNull; all() then leaves that account out.
        val enc = prefs.getString("pw:$email", null) ?: return null
        Account(email, j.optString("name"), MailConfig(imap, smtp), decrypt(enc))
    }.getOrNull()

    fun all(): List<Account> = runCatching {
        val arr = JSONArray(prefs.getString("accounts", "[]"))
        (0 until arr.length()).mapNotNull { parse(arr.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    fun currentEmail(): String? = prefs.getString("current", null)

    fun setCurrent(email: String) {
        prefs.edit().putString("current", email).apply()
    }

    /** Conta corrente (volta à primeira se a corrente sumiu). */
    fun load(): Account? {
        val list = all()
        // If "current" is unset or names an account no longer listed, this falls back to the first
        // one; an empty list gives null.
        return list.firstOrNull { it.email == currentEmail() } ?: list.firstOrNull()
    }

    fun save(a: Account) {
        // A corrupt stored array is treated as empty, so saving then keeps only the new entry and
        // drops the unreadable accounts.
        val arr = runCatching { JSONArray(prefs.getString("accounts", "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray()
        var replaced = false
        val entry = JSONObject()
            .put("email", a.email).put("name", a.name)
            .put("imap", a.config.imap.json()).put("smtp", a.config.smtp.json())
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            // Matching is exact on email, so every entry with that address is replaced in place,
            // and the account keeps its position in the list.
            if (x.optString("email") == a.email) { out.put(entry); replaced = true } else out.put(x)
        }
        if (!replaced) out.put(entry)
        prefs.edit()
            .putString("accounts", out.toString())
            .putString("pw:${a.email}", encrypt(a.password))
            .apply()
    }

    fun remove(email: String) {
        val arr = runCatching { JSONArray(prefs.getString("accounts", "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            if (x.optString("email") != email) out.put(x)
        }
        val e = prefs.edit().putString("accounts", out.toString()).remove("pw:$email")
        // Removing the selected account clears "current", so load() falls back to the first
        // remaining account.
        if (currentEmail() == email) e.remove("current")
        e.apply()
    }

    /**
     * Wipes every key in this preferences file, including the remote-content list and the current
     * selection, but leaves the Vault key.
     */
    fun clear() = prefs.edit().clear().apply()

    // ---- Lista de remetentes liberados para conteúdo remoto ----
    fun remoteAllowed(sender: String): Boolean = remoteAllowList().contains(sender.lowercase())

    fun allowRemote(sender: String) {
        // Set union makes adding a sender twice a no-op, and lowercasing makes "A@x" and "a@x"
        // count as one entry.
        val s = remoteAllowList() + sender.lowercase()
        prefs.edit().putString("remoteAllow", JSONArray(s.toList()).toString()).apply()
    }

    fun remoteAllowCount(): Int = remoteAllowList().size

    fun clearRemoteAllow() {
        prefs.edit().remove("remoteAllow").apply()
    }

    /**
     * Unreadable stored JSON reads as an empty set instead of throwing.
     */
    private fun remoteAllowList(): Set<String> = runCatching {
        val a = JSONArray(prefs.getString("remoteAllow", "[]"))
        (0 until a.length()).map { a.getString(it) }.toSet()
    }.getOrElse { emptySet() }

    private fun ServerConfig.json(): JSONObject =
        JSONObject().put("host", host).put("port", port).put("security", security.name).put("user", user)

    /**
     * Security.valueOf throws on an unknown name, and parse turns that into a dropped account.
     */
    private fun JSONObject.server(): ServerConfig = ServerConfig(
        host = getString("host"),
        port = getInt("port"),
        security = Security.valueOf(getString("security")),
        user = getString("user")
    )

    private fun encrypt(plain: String): String = Vault.encrypt(plain)
    private fun decrypt(data: String): String = Vault.decrypt(data)

    // Zera também a chave do Keystore.
    fun clearAll() { clear(); Vault.deleteKey() }
}
