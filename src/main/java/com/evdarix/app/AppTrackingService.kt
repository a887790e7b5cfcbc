package com.evdarix.app

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import com.evdarix.lib.mlkc.utilities.logger.Log

/**
 * The app's analytics: it logs the events it hears, only while analytics consent is given.
 */
internal class AppTrackingService(private val preferencesManager: PreferencesManager) : KCTrackingService() {

    override fun onTrackEvent(event: Any) {
        if (preferencesManager.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, false)) {
            Log.i(TAG, "event: $event")
        }
    }

    companion object {
        private const val TAG = "AppTracking"
    }
}
