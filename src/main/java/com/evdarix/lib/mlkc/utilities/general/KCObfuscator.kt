package com.evdarix.lib.mlkc.utilities.general

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The legacy cipher of stored passwords: AES/CBC/PKCS5Padding, key and iv are the UTF-8 bytes of
 * the given strings, data is Base64.
 */
object KCObfuscator {

    fun decrypt(key: String, iv: String, data: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        return String(cipher.doFinal(Base64.getDecoder().decode(data)))
    }
}
