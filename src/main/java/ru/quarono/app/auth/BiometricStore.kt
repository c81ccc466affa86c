package ru.quarono.app.auth

import android.content.Context
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Сохранённый вход по биометрии: пароль лежит только зашифрованным ключом Keystore, который открывает
 * BiometricPrompt. Почта хранится открыто — её показывает экран входа.
 */
class BiometricStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val box = KeystoreBox(KEY_ALIAS, userAuth = true)

    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun hasSavedPassword(): Boolean = prefs.contains(KEY_ENC)

    fun savedEmail(): String? = prefs.getString(KEY_EMAIL, null)

    /** Encrypts [password] after the prompt succeeds; a cancelled prompt saves nothing. */
    suspend fun save(activity: FragmentActivity, email: String, password: String) {
        val cipher = prompt(activity, box.cipher(Cipher.ENCRYPT_MODE), "Сохранить вход по отпечатку") ?: return
        val enc = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        prefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_ENC, Base64.encodeToString(enc, Base64.NO_WRAP))
            .apply()
    }

    /** The saved password, or null when none is saved, the prompt was cancelled or the key is gone. */
    suspend fun load(activity: FragmentActivity): String? {
        val iv = prefs.getString(KEY_IV, null) ?: return null
        val enc = prefs.getString(KEY_ENC, null) ?: return null
        // A new fingerprint enrollment invalidates the key, so init fails here.
        val locked = runCatching { box.cipher(Cipher.DECRYPT_MODE, Base64.decode(iv, Base64.NO_WRAP)) }.getOrNull()
            ?: return null
        val cipher = prompt(activity, locked, "Вход по отпечатку") ?: return null
        return runCatching { String(cipher.doFinal(Base64.decode(enc, Base64.NO_WRAP)), Charsets.UTF_8) }.getOrNull()
    }

    /** Forgets the saved login and deletes its key. */
    fun clear() {
        prefs.edit().clear().apply()
        box.delete()
    }

    /** Shows the prompt and suspends until it ends: the unlocked cipher, or null when it was cancelled. */
    private suspend fun prompt(activity: FragmentActivity, cipher: Cipher, title: String): Cipher? =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val prompt = BiometricPrompt(activity, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        cont.resume(result.cryptoObject?.cipher)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        cont.resume(null)
                    }
                })
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setNegativeButtonText("Отмена")
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .build()
                prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
                cont.invokeOnCancellation { prompt.cancelAuthentication() }
            }
        }

    private companion object {
        const val PREFS = "quarono_bio"
        const val KEY_ALIAS = "quarono_bio_key"
        const val KEY_EMAIL = "email"
        const val KEY_IV = "pass_iv"
        const val KEY_ENC = "pass_enc"
    }
}
