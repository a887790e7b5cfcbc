/*
 * encryptData and decryptData share one AES key that the constructor loads, so text encrypted by
 * one instance can be decrypted by any other instance in the same app install. Every encryption
 * draws a fresh random IV, which is placed in front of the cipher text. The 128-bit GCM tag makes
 * decryption throw when the data or the key doesn't match.
 */
package com.evdarix.lib.mlkc.utilities.general

import android.content.Context

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM with an app-held key, made once and kept Base64 in the app's SharedPreferences (the
 * Android keystore isn't on the JVM). Encrypted data is Base64 of the 12-byte IV then the cipher
 * text.
 */
class Cryptography(context: Context) {

    private val key: SecretKey = loadKey(context)

    fun encryptData(data: String): String {
        // A new random IV is made for every call, because GCM must never reuse an IV with the same
        // key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // The output is 12 IV bytes, then the cipher text, then the 16-byte tag, all encoded
        // together as one Base64 string.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(data.toByteArray()))
    }

    fun decryptData(data: String): String {
        val bytes = Base64.getDecoder().decode(data)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes of the decoded input are read back as the IV. Everything after them
        // is cipher text plus tag.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val PREFERENCES = "kc_cryptography"
        private const val KEY_AES = "KC_AES_KEY"

        /**
         * This is synchronized so that two instances built at the same time don't each generate
         * and save a different key.
         */
        @Synchronized
        private fun loadKey(context: Context): SecretKey {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            preferences.getString(KEY_AES, null)?.let { return SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            // commit writes synchronously, so the key is stored before anything is encrypted with
            // it.
            preferences.edit().putString(KEY_AES, Base64.getEncoder().encodeToString(key.encoded)).commit()
            return key
        }
    }
}
