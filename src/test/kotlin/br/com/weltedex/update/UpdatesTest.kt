/*
 * Each test gets a fresh HTTP server on a free local port, serving a JSON manifest and a
 * 300,000-byte payload under /rel/ and 404 for anything else. One test runs Updates.fetch, then
 * Updates.download with good and bad checksums. The other reloads BuildConfig and the app's check
 * in a fresh class loader after setting a system property, so they read this server's manifest.
 */
package br.com.weltedex.update

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** App update (job 15) against a manifest and APK served on 127.0.0.1. */
class UpdatesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The url is relative; the expected UpdateInfo holds base plus that path, so fetch must
        // resolve it against the manifest's location.
        val manifest = """{"versionCode":13,"versionName":"0.8.0","notes":"Novidades","url":"apk/weltedex-13.apk","sha256":"${sha.uppercase()}"}"""
        server.createContext("/rel/") { ex ->
            val body = when (ex.requestURI.path) {
                "/rel/latest.json" -> manifest.toByteArray()
                "/rel/apk/weltedex-13.apk" -> apk
                else -> null
            }
            // A length of -1 tells HttpServer there is no body, which the 404 case needs.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // Port 0 lets the OS pick one, so the real port is read from the started server.
        base = "http://127.0.0.1:${server.address.port}/rel/"
    }

    @After fun stop() = server.stop(0)

    @Test
    fun fetchAndDownloadWithChecksum() {
        val info = Updates.fetch(base + "latest.json")
        // The manifest sends the digest uppercased, and the download below must still accept it.
        assertEquals(UpdateInfo(13, "0.8.0", "Novidades", base + "apk/weltedex-13.apk", sha.uppercase()), info)
        val seen = mutableListOf<Int>()
        val f = Updates.download(info, tmp.newFolder(), seen::add)
        assertArrayEquals(apk, f.readBytes())
        assertEquals(100, seen.last())
        // Sorting and removing duplicates leaves the list unchanged only if progress rose
        // strictly, with no repeats.
        assertEquals(seen.sorted().distinct(), seen)

        val dir = tmp.newFolder()
        // Sixty-four hex digits: the right length for SHA-256 but the wrong digest.
        try { Updates.download(info.copy(sha256 = "00".repeat(32)), dir) {}; fail("bad checksum accepted") }
        catch (_: IOException) {}
        assertFalse(dir.resolve("weltedex.apk").exists())
        try { Updates.fetch(base + "missing.json"); fail("404 accepted") } catch (_: IOException) {}
    }

    @Test
    fun appCheckReadsManifestProperty() {
        // BuildConfig fixes UPDATE_MANIFEST when it initializes: load it afresh (with the app's check) after setting the property.
        val classes = Updates::class.java.protectionDomain.codeSource.location
        val fresh = setOf("br.com.weltedex.BuildConfig", "br.com.weltedex.ui.FetchUpdateInfoKt")
        // Only the two named classes are defined anew here; all others, UpdateInfo among them,
        // come from the parent, so the cast below works.
        val loader = object : URLClassLoader(arrayOf(classes), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name !in fresh) super.loadClass(name, resolve)
                else synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }
        }
        // Must be set before loadClass, since BuildConfig reads it once when it initializes.
        System.setProperty("weltedex.update.manifest", base + "latest.json")
        try {
            assertEquals(base + "latest.json", loader.loadClass("br.com.weltedex.BuildConfig").getField("UPDATE_MANIFEST").get(null))
            val info = loader.loadClass("br.com.weltedex.ui.FetchUpdateInfoKt").getMethod("fetchUpdateInfo").invoke(null) as UpdateInfo
            assertEquals(13, info.versionCode)
        } finally { System.clearProperty("weltedex.update.manifest") }
    }
}
