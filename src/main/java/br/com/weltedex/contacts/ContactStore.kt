/*
 * Persists the contact list as a JSON array, encrypted through `Vault`, in one file under the
 * app's files directory. `load` reads back the same fields that `save` writes, and `clear` deletes
 * the file.
 */
package br.com.weltedex.contacts

import android.content.Context
import br.com.weltedex.data.Vault
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Agenda local do dispositivo, cifrada em disco com a chave do Keystore. */
class ContactStore(context: Context) {
    private val file = File(context.filesDir, "contatos.bin")

    fun load(): List<Contact> =
        runCatching {
            if (!file.isFile) return emptyList()
            val arr = JSONArray(Vault.decrypt(file.readText()))
            (0 until arr.length()).map { val o = arr.getJSONObject(it); Contact(
                id = o.getString("id"),
                name = o.optString("name"),
                email = o.getString("email"),
                phone = o.optString("phone"),
                company = o.optString("company"),
                collected = o.optBoolean("collected"),
            ) }
        }.getOrDefault(emptyList())

    fun save(list: List<Contact>) {
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(
                JSONObject()
                    .put("id", c.id).put("name", c.name).put("email", c.email)
                    .put("phone", c.phone).put("company", c.company)
                    .put("collected", c.collected),
            )
        }
        // The encrypted text goes to a temporary file first and is then renamed over the target,
        // so a failed write leaves the existing file untouched.
        val tmp = File(file.parentFile, "contatos.tmp")
        tmp.writeText(Vault.encrypt(arr.toString()))
        tmp.renameTo(file)
    }

    fun clear() { file.delete() }
}
