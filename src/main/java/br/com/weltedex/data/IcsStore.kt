/*
 * Keeps the list of external .ics calendar links as one Vault-encrypted JSON array under "list" in
 * its own SharedPreferences file. save rewrites the whole list on each call.
 */
package br.com.weltedex.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Agendas externas (.ics). Em SharedPreferences comuns mas a lista inteira é criptografada (Vault). */
class IcsStore(context: Context) {
    private val p = context.getSharedPreferences("agendas_ics", Context.MODE_PRIVATE)

    fun load(): List<IcsLink> = runCatching {
        val enc = p.getString("list", null) ?: return emptyList()
        // A missing key gives an empty list. A failed decrypt or any malformed entry also yields
        // an empty list, which discards every link.
        val arr = JSONArray(Vault.decrypt(enc))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            IcsLink(o.getLong("id"), o.getString("name"), o.getString("url"), o.getInt("color"))
        }
    }.getOrElse { emptyList() }

    fun save(list: List<IcsLink>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("color", it.color))
        }
        p.edit().putString("list", Vault.encrypt(arr.toString())).apply()
    }

    fun clear() = p.edit().clear().apply()
}
