/*
 * Announces the start, reads the accounts of the Google type, turns the first account's name into
 * an id, saves it and succeeds. Any failure is reported through triggerFailure. finish then tells
 * the listeners which of the two outcomes happened, based on resultError. All three announcements
 * go through dispatch, which posts to the main looper and calls every registered context listener
 * that implements ContextListener.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.accounts.AccountManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.KCContextListener
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation

import java.util.UUID

/**
 * Makes the device id from the first Google account (a UUID of its name) and keeps it in the
 * default SharedPreferences under KEY_DEVICE_ID; fails when there is no such account. Context
 * listeners hear will-start, then did-finish or did-fail, on the main thread.
 */
class KCUpdateDeviceIdFromGoogleAccountOperation(
    ctx: KCContext
) : KCBaseOperation<KCUpdateDeviceIdFromGoogleAccountOperation, KCUpdateDeviceIdFromGoogleAccountOperation.Response>(
    ctx,
    KCBaseOperation.Worker.BACKGROUND
) {

    /**
     * Response
     */
    class Response(val deviceId: String)

    interface ContextListener : KCContextListener {

        fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation)

        fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation)

        fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Execute
     */
    override fun execute() {
        dispatch { it.contextWillStartUpdatingDeviceIdFromGoogleAccount(this) }
        val context = mKCCtx.androidContext
        val account = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull()
            ?: return triggerFailure("No Google account")
        // nameUUIDFromBytes gives a name-based UUID, so the same account name always yields the
        // same id, including after a reinstall.
        val deviceId = UUID.nameUUIDFromBytes(account.name.toByteArray()).toString()
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DEVICE_ID, deviceId).apply()
        triggerSuccess(Response(deviceId))
    }

    /**
     * Finish
     */
    override fun finish() {
        // The outcome is read from the error the operation recorded. No error means the id was
        // saved.
        if (resultError != null) {
            dispatch { it.contextDidFailToUpdateDeviceIdFromGoogleAccount(this) }
        } else {
            dispatch { it.contextDidFinishUpdatingDeviceIdFromGoogleAccount(this) }
        }
    }

    private fun dispatch(event: (ContextListener) -> Unit) {
        // The listener list is read when the post runs, not when dispatch is called, so a listener
        // added in between is told as well.
        mainHandler.post {
            mKCCtx.listeners.filterIsInstance<ContextListener>().forEach(event)
        }
    }

    companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
        const val KEY_DEVICE_ID = "KC_DEVICE_ID"
    }
}
