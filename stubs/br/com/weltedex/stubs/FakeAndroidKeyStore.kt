// Stands in for the device keystore: Android's "AndroidKeyStore" JCA provider, absent under Robolectric.
// Serves Vault (and through it AccountStore, IcsStore, ContactStore); registered by tests and the start run.
package br.com.weltedex.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * KeyStore "AndroidKeyStore" = in-memory SecretKeyEntry map; KeyGenerator "AES" takes a KeyGenParameterSpec
 * and stores the key under its alias. Keys are plain SecretKeySpec("AES"), so the JDK's (or Conscrypt's)
 * Cipher "AES/GCM/NoPadding" accepts them: the provider needs no Cipher of its own.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "test stand-in for AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, KeyStoreImpl::class.java.name, null, null) {
            override fun newInstance(param: Any?): Any = KeyStoreImpl()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGen::class.java.name, null, null) {
            override fun newInstance(param: Any?): Any = AesKeyGen()
        })
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) } // the JDK default demands a password
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesKeyGen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("$params")
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialised" }
            val bits = if (s.keySize > 0) s.keySize else 256
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Idempotent; re-registers when a new Robolectric sandbox (class loader) runs the test. */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass != FakeAndroidKeyStore::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(FakeAndroidKeyStore()) // at the end: never picked for plain "AES" lookups
            }
        }

        fun uninstall() = Security.removeProvider(NAME)
    }
}
