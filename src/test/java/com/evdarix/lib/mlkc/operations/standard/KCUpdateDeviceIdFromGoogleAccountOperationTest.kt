/*
 * Checks that updating the device id fails while the device has no Google account and succeeds
 * once one is added. The listener must hear start before each outcome. The id must end up in the
 * default shared preferences.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.accounts.Account
import android.accounts.AccountManager
import android.preference.PreferenceManager

import com.evdarix.TestSupport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KCUpdateDeviceIdFromGoogleAccountOperationTest : TestSupport() {

    @Test
    fun deviceIdComesFromTheGoogleAccountOnly() {
        val heard = mutableListOf<String>()
        kcContext.addListener(object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {
            override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) { heard += "start" }
            override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) { heard += "fail" }
            override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) { heard += "finish" }
        })
        kcContext.updateDeviceIdFromGoogleAccount()
        // Each update gives two events, start and an outcome, so the waits count to 2 and then 4.
        awaitUntil { heard.size == 2 }

        // The shadow AccountManager now holds one account of type com.google for the second update
        // to find.
        shadowOf(AccountManager.get(app)).addAccount(Account("lecteur@gmail.com", "com.google"))
        kcContext.updateDeviceIdFromGoogleAccount()
        awaitUntil { heard.size == 4 }

        assertEquals(listOf("start", "fail", "start", "finish"), heard)
        // Only the presence of the stored id is checked, not its value.
        @Suppress("DEPRECATION")
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString(KCUpdateDeviceIdFromGoogleAccountOperation.KEY_DEVICE_ID, null))
    }
}
