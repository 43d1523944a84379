package br.com.weltedex.data

import android.content.Context
import br.com.weltedex.TestApp
import br.com.weltedex.mail.MailConfig
import br.com.weltedex.mail.Security
import br.com.weltedex.mail.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Stored accounts, settings and passwords (jobs 2, 4, 7, 13). */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @get:Rule val app = TestApp()

    private fun cfg(d: String) = MailConfig(ServerConfig("imap.$d", 993, Security.SSL, "u@$d"),
        ServerConfig("smtp.$d", 587, Security.STARTTLS, "u@$d"))

    @Test
    fun accountStoreMigratesRemovesAndAllowsRemote() {
        // The old format: one account as JSON under "account", its encrypted password under "password".
        val old = """{"email":"ana@a.com","name":"Ana","imap":{"host":"imap.a.com","port":993,"security":"SSL","user":"u@a.com"},
            "smtp":{"host":"smtp.a.com","port":587,"security":"STARTTLS","user":"u@a.com"}}"""
        val prefs = app.ctx.getSharedPreferences("conta", Context.MODE_PRIVATE)
        prefs.edit().putString("account", old).putString("password", Vault.encrypt("s3nha")).commit()
        AccountStore(app.ctx)
        val store = AccountStore(app.ctx) // a second start must not migrate again
        val ana = Account("ana@a.com", "Ana", cfg("a.com"), "s3nha")
        assertEquals(listOf(ana), store.all())
        assertEquals("ana@a.com", store.currentEmail())
        assertFalse(prefs.contains("account") || prefs.contains("password"))

        val bia = Account("bia@b.com", "Bia", cfg("b.com"), "outra")
        store.save(bia)
        store.save(ana.copy(name = "Ana S"))
        assertEquals(listOf(ana.copy(name = "Ana S"), bia), store.all())
        store.remove("ana@a.com")
        assertEquals(listOf(bia), store.all())
        assertEquals(bia, store.load())
        assertNull(store.currentEmail())
        assertFalse(prefs.contains("pw:ana@a.com"))

        store.allowRemote("News@Loja.com")
        store.allowRemote("news@loja.com")
        assertTrue(store.remoteAllowed("NEWS@loja.com"))
        assertFalse(store.remoteAllowed("outro@loja.com"))
        assertEquals(1, store.remoteAllowCount())
        store.clearRemoteAllow()
        assertEquals(listOf(0, false), listOf(store.remoteAllowCount(), store.remoteAllowed("news@loja.com")))
    }

    @Test
    fun prefsKeepSignaturePerAccountAndThemeGlobal() {
        val p = PrefsStore(app.ctx)
        p.save(Settings(theme = ThemePref.DARK, signature = "Sig A", signatureMode = SignatureMode.HTML_FILE,
            collapsedFolders = setOf("Projetos")), "a@x.com")
        val b = p.load("b@x.com")
        assertEquals(listOf(ThemePref.DARK, "", SignatureMode.EDITOR, emptySet<String>()),
            listOf(b.theme, b.signature, b.signatureMode, b.collapsedFolders))
        p.save(b.copy(signature = "Sig B", theme = ThemePref.LIGHT), "b@x.com")
        val a = p.load("a@x.com")
        assertEquals(listOf(ThemePref.LIGHT, "Sig A", SignatureMode.HTML_FILE, setOf("Projetos")),
            listOf(a.theme, a.signature, a.signatureMode, a.collapsedFolders))
        p.clearAccount("a@x.com")
        assertEquals("", p.load("a@x.com").signature)
        assertEquals("Sig B", p.load("b@x.com").signature)
    }

    @Test
    fun vaultRoundTrip() {
        val enc = Vault.encrypt("segredo ç")
        assertNotEquals("segredo ç", enc)
        assertFalse(enc.contains("segredo"))
        assertNotEquals(enc, Vault.encrypt("segredo ç")) // a fresh IV each time
        assertEquals("segredo ç", Vault.decrypt(enc))
    }
}
