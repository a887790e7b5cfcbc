package com.evdarix.lib.mlkc.operations.migration

import com.evdarix.lib.mlkc.R
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import com.evdarix.lib.mlkc.utilities.general.KCObfuscator

class KCMigrateMemberEncryptionOperation(
    ctx: KCContext
) : KCBaseOperation<KCMigrateMemberEncryptionOperation, KCMigrateMemberEncryptionOperation.Response>(
    ctx,
    KCBaseOperation.Worker.BACKGROUND
) {

    companion object {
        private val TAG = KCMigrateMemberEncryptionOperation::class.java.simpleName
    }

    /**
     * Response
     */
    class Response

    /**
     * Execute
     */
    override fun execute() {
        // The work is posted to the handler, so execute returns at once and success is triggered
        // later from the handler's thread.
        mKCCtx.backgroundHandler.post {
            val realm = Utils.getRealmInstance()
            realm.beginTransaction()
            // The members are queried after beginTransaction, so assigning rawPassword on these
            // managed results is saved at commit.
            val members = realm.where(KCMember::class.java).findAll()
            val cryptography = Cryptography(mKCCtx.androidContext)
            for (member in members) {
                val rawPassword = member.rawPassword
                // Members with no stored password are left as they are.
                if (rawPassword != null) {
                    // If decryption or encryption throws, this member keeps its previous value and
                    // the loop goes on to the next member.
                    try {
                        // Passwords stored with the legacy obfuscator cipher are re-encrypted
                        val decryptedData = KCObfuscator.decrypt(
                            mKCCtx.androidContext.getString(R.string.cipher_key),
                            mKCCtx.androidContext.getString(R.string.cipher_iv),
                            rawPassword
                        )
                        member.rawPassword = cryptography.encryptData(decryptedData)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            realm.commitTransaction()
            realm.close()
            // Success is reported even when some members failed to convert and kept their old
            // value.
            triggerSuccess(Response())
        }
    }

    /**
     * Finish
     */
    override fun finish() {

    }

}
