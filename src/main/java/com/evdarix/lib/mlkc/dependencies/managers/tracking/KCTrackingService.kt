/*
 * Implements every ITrackingService callback as an empty no-op. Concrete services override only
 * the hooks they need, and the tracking manager calls them from lifecycle, consent and event
 * paths.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent

import com.evdarix.lib.mlkc.model.consents.ConsentsType

internal abstract class KCTrackingService : ITrackingService {

    // region ITrackingService

    override fun init(application: Application) {}

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {}

    override fun onCreate(activity: Activity) {}

    override fun onDestroy(activity: Activity) {}

    override fun onNewIntent(activity: Activity, intent: Intent) {}

    override fun onPause(activity: Activity) {}

    override fun onResume(activity: Activity) {}

    override fun onStart(activity: Activity) {}

    override fun onStop(activity: Activity) {}

    /**
     * Events arrive as Any straight from the manager's observable, so any filtering by type
     * happens in the override.
     */
    override fun onTrackEvent(event: Any) {}

    // endregion

}
