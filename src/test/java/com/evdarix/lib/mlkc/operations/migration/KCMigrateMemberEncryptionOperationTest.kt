/*
 * Checks that the member-encryption migration turns passwords stored in the legacy AES form into
 * the form Cryptography decrypts. Members without a password, or with a value that isn't legacy
 * ciphertext, must come out unchanged. The legacy ciphertext is built in the test from the app's
 * key and IV resources.
 */
package com.evdarix.lib.mlkc.operations.migration

import com.evdarix.TestSupport
import com.evdarix.lib.mlkc.R
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class KCMigrateMemberEncryptionOperationTest : TestSupport() {

    /**
     * The legacy stored form: AES/CBC with the cipher_key and cipher_iv resources, Base64.
     */
    private fun legacyEncrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The resource strings' bytes serve as key and IV as they stand. AES requires a 16, 24 or
        // 32 byte key and a 16 byte IV, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(app.getString(R.string.cipher_key).toByteArray(), "AES"),
            IvParameterSpec(app.getString(R.string.cipher_iv).toByteArray()))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    @Test
    fun legacyPasswordsAreReEncryptedOthersKept() {
        // Queued behind the app's own run at start, on the still empty store.
        run(KCMigrateMemberEncryptionOperation(kcContext))
        val legacy = KCMember().apply { mid = "m-lecteur"; rawPassword = legacyEncrypt("exemple123") }
        val withoutPassword = KCMember().apply { mid = "m-visiteur" }
        val notLegacy = KCMember().apply { mid = "m-ancien"; rawPassword = "pas-du-chiffre" }
        // Inserted after the first run, so only the second run sees these members.
        Utils.getRealmInstance().executeTransaction { it.insert(listOf(notLegacy, legacy, withoutPassword)) }

        val operation = run(KCMigrateMemberEncryptionOperation(kcContext))

        // A non-null result means the operation reported success rather than an error.
        assertNotNull(operation.result)
        assertEquals("exemple123", Cryptography(app).decryptData(legacy.rawPassword!!))
        assertNull(withoutPassword.rawPassword)
        assertEquals("pas-du-chiffre", notLegacy.rawPassword)
    }
}
