/*
 * Keeps the login session in private SharedPreferences, with the auth token encrypted by AES-GCM
 * under an Android Keystore key and the user's id, name, email and role stored as plain values.
 * saveSession encrypts first and then writes every field in one synchronous commit. getToken reads
 * the ciphertext and IV back and decrypts them. If decryption fails it wipes the whole session, so
 * a lost or changed key logs the user out. The key is created lazily on first encryption, and
 * decryption only looks it up.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object HubAuthSessionStorage {
    private const val PREFS_NAME = "speedstar_hub_auth_session"
    private const val KEY_ENCRYPTED_TOKEN = "encrypted_token"
    private const val KEY_TOKEN_IV = "token_iv"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_EMAIL = "email"
    private const val KEY_ROLE = "role"

    private const val KEY_ALIAS = "speedstar_hub_auth_token_key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Returns false for a blank token, a failed encryption or a failed commit; the token is
     * trimmed first, so "  abc " is stored as "abc".
     */
    fun saveSession(context: Context, token: String, user: HubUserAccount): Boolean {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) return false

        val encryptedToken = encryptToken(cleanToken) ?: return false

        return try {
            prefs(context)
                .edit()
                .putString(KEY_ENCRYPTED_TOKEN, encryptedToken.first)
                .putString(KEY_TOKEN_IV, encryptedToken.second)
                .putLong(KEY_USER_ID, user.id)
                .putString(KEY_USERNAME, user.username)
                .putString(KEY_EMAIL, user.email)
                .putString(KEY_ROLE, user.role)
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    fun getToken(context: Context): String? {
        val prefs = prefs(context)
        // A missing or blank ciphertext or IV yields null without clearing anything; only a failed
        // decryption clears the session.
        val encryptedToken = prefs.getString(KEY_ENCRYPTED_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        val iv = prefs.getString(KEY_TOKEN_IV, null)?.takeIf { it.isNotBlank() } ?: return null

        return try {
            decryptToken(encryptedToken, iv).trim().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // A token that cannot be decrypted invalidates the whole stored session.
            clearSession(context)
            null
        }
    }

    fun getBearerToken(context: Context): String? {
        return getToken(context)?.let { "Bearer $it" }
    }

    fun isLoggedIn(context: Context): Boolean {
        return !getToken(context).isNullOrBlank()
    }

    fun getUserId(context: Context): Long? {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_USER_ID)) return null
        // A stored negative id, like the -1 fallback, is reported as no id.
        return prefs.getLong(KEY_USER_ID, -1L).takeIf { it >= 0 }
    }

    fun getUsername(context: Context): String {
        return prefs(context).getString(KEY_USERNAME, "") ?: ""
    }

    fun getEmail(context: Context): String {
        return prefs(context).getString(KEY_EMAIL, "") ?: ""
    }

    fun getRole(context: Context): String {
        return prefs(context).getString(KEY_ROLE, "") ?: ""
    }

    fun clearSession(context: Context) {
        // commit blocks until written, and any failure is swallowed, so callers get no signal if
        // clearing failed.
        runCatching { prefs(context).edit().clear().commit() }
    }

    fun clear(context: Context) = clearSession(context)

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns the Base64 ciphertext and IV as a pair. No IV is passed to init, so the cipher
     * generates one, and the GCM tag ends up appended to the ciphertext.
     */
    private fun encryptToken(token: String): Pair<String, String>? {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            val encryptedToken = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            Pair(encryptedToken, iv)
        } catch (_: Exception) {
            null
        }
    }

    private fun decryptToken(encryptedToken: String, encodedIv: String): String {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing key throws here; getToken catches that and clears the session instead of
        // creating a new key that could never decrypt the old token.
        val secretKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: throw IllegalStateException("Authentication encryption key is unavailable.")

        val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
        if (iv.isEmpty()) {
            throw IllegalStateException("Authentication token IV is invalid.")
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag length must match the one used during encryption, or doFinal fails the
        // integrity check and throws.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        val decrypted = cipher.doFinal(Base64.decode(encryptedToken, Base64.NO_WRAP))
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * Reuses the key under KEY_ALIAS if present. Otherwise it generates a 256-bit AES key limited
     * to GCM with no padding, matching the "AES/GCM/NoPadding" transformation both cipher paths
     * request.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }
}
