package ru.quarono.app.vpn

import android.content.Context
import android.util.Base64
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import ru.quarono.app.auth.KeystoreBox

/**
 * Приватный ключ WG с защитой через Keystore.
 *
 * Ключ шифруется через [KeystoreBox], ciphertext+IV лежат в prefs.
 * Публичный ключ производный — хранить не надо.
 */
class WgKeys(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("quarono_wg", Context.MODE_PRIVATE)
    private val box = KeystoreBox(KEY_ALIAS)
    private val keyPair: KeyPair

    init {
        // Order matters: encrypted copy first, then migration of the old plaintext entry, then a
        // new key.
        keyPair = loadEncrypted() ?: migratePlaintext() ?: generate()
    }

    /** base64 приватного ключа. */
    val privateKeyBase64: String get() = keyPair.privateKey.toBase64()

    /** base64 публичного ключа. */
    val publicKeyBase64: String get() = keyPair.publicKey.toBase64()

    /** Шифрованное хранение + миграция старого plaintext-base64. */

    private fun loadEncrypted(): KeyPair? {
        // Both the IV and the ciphertext must be present, or loading is skipped.
        val iv = prefs.getString(KEY_IV, null) ?: return null
        val enc = prefs.getString(KEY_ENC, null) ?: return null
        val raw = box.decrypt(Base64.decode(iv, Base64.NO_WRAP),
            Base64.decode(enc, Base64.NO_WRAP)) ?: return null
        // The decrypted bytes are the UTF-8 base64 text written by persist. Unparseable content
        // yields null, so init falls through to migration or generation.
        return runCatching { KeyPair(Key.fromBase64(String(raw, Charsets.UTF_8))) }.getOrNull()
    }

    /** Легаси: ключ лежал base64 в "private_key" → переносим в Keystore и стираем plaintext. */
    private fun migratePlaintext(): KeyPair? {
        val legacy = prefs.getString(KEY_PRIV_LEGACY, null) ?: return null
        val kp = runCatching { KeyPair(Key.fromBase64(legacy)) }.getOrNull() ?: return null
        // The plaintext entry is removed only after the encrypted copy is written. Otherwise it
        // stays and migration runs again on the next start.
        if (persist(kp)) prefs.edit().remove(KEY_PRIV_LEGACY).apply()
        return kp
    }

    private fun generate(): KeyPair = KeyPair().also { persist(it) }

    /** Шифрует приватный ключ через Keystore; plaintext в prefs НЕ кладётся. */
    private fun persist(kp: KeyPair): Boolean {
        // encrypt returns the IV and ciphertext as a pair. Null is treated as a Keystore failure
        // and reported as false.
        val enc = box.encrypt(kp.privateKey.toBase64().toByteArray(Charsets.UTF_8)) ?: return false
        prefs.edit()
            .putString(KEY_IV, Base64.encodeToString(enc.first, Base64.NO_WRAP))
            .putString(KEY_ENC, Base64.encodeToString(enc.second, Base64.NO_WRAP))
            .apply()
        return true
    }

    /**
     * These names locate stored data; renaming them orphans keys that already exist.
     */
    private companion object {
        const val KEY_ALIAS = "quarono_wg_key"
        const val KEY_IV = "priv_iv"
        const val KEY_ENC = "priv_enc"
        const val KEY_PRIV_LEGACY = "private_key"
    }
}
