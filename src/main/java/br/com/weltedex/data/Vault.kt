package br.com.weltedex.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Cifra senhas com AES-GCM. A chave AES fica no Android Keystore e é
 * criada na primeira vez que for necessária.
 */
object Vault {

    private const val KEY_ALIAS = "weltedex_senha"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * The AndroidKeyStore must be loaded, with a null parameter, before entries can be read or
     * deleted.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Reuses the key under KEY_ALIAS if present; otherwise generates it inside the Keystore, so
     * later calls find the same key.
     */
    private fun key(): SecretKey {
        val ks = keyStore()
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    /** Retorna Base64 (sem quebras) de IV seguido do texto cifrado. */
    fun encrypt(plain: String): String {
        val c = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one on each call, read back below through
        // c.iv.
        c.init(Cipher.ENCRYPT_MODE, key())
        val cipherText = c.doFinal(plain.toByteArray())
        // The IV goes first because decrypt takes the first 12 bytes as the IV.
        return Base64.encodeToString(c.iv + cipherText, Base64.NO_WRAP)
    }

    fun decrypt(data: String): String {
        val all = Base64.decode(data, Base64.NO_WRAP)
        val c = Cipher.getInstance(TRANSFORMATION)
        // Os 12 primeiros bytes são o IV; o resto é o texto cifrado.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, all, 0, 12))
        // A different key or altered data makes GCM's doFinal throw instead of returning text.
        return String(c.doFinal(all, 12, all.size - 12))
    }

    /**
     * Data encrypted before deletion can no longer be decrypted. The next key() call creates a new
     * key. Failures are ignored.
     */
    fun deleteKey() {
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }
}
