package ru.quarono.app.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM под ключом Android Keystore [alias]; ключ создаётся при первом использовании.
 * With [userAuth] the key only works through a biometric prompt (see [BiometricStore]).
 */
class KeystoreBox(private val alias: String, private val userAuth: Boolean = false) {

    /** (IV, ciphertext), or null on any failure. */
    fun encrypt(plain: ByteArray): Pair<ByteArray, ByteArray>? = runCatching {
        val c = cipher(Cipher.ENCRYPT_MODE)
        c.iv to c.doFinal(plain)
    }.getOrNull()

    /** Plain bytes, or null on any failure (wrong key, tampered data). */
    fun decrypt(iv: ByteArray, ciphertext: ByteArray): ByteArray? = runCatching {
        cipher(Cipher.DECRYPT_MODE, iv).doFinal(ciphertext)
    }.getOrNull()

    /** A cipher initialised with the key; [iv] only for decryption (encryption gets a fresh one). */
    internal fun cipher(mode: Int, iv: ByteArray? = null): Cipher = Cipher.getInstance(TRANSFORMATION).apply {
        if (iv == null) init(mode, key()) else init(mode, key(), GCMParameterSpec(128, iv))
    }

    internal fun delete() {
        runCatching { keyStore().deleteEntry(alias) }
    }

    private fun keyStore() = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun key(): SecretKey {
        (keyStore().getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .apply { if (userAuth) setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true) }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply { init(spec) }.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
