/*
 * One tracking back end: application and activity lifecycle hooks, consent changes, and
 * onTrackEvent for each event. AppTrackingService implements onTrackEvent by logging events only
 * while analytics consent is stored.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent

import com.evdarix.lib.mlkc.model.consents.ConsentsType

interface ITrackingService {

    fun init(application: Application)

    fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)

    fun onCreate(activity: Activity)

    fun onDestroy(activity: Activity)

    fun onNewIntent(activity: Activity, intent: Intent)

    fun onPause(activity: Activity)

    fun onResume(activity: Activity)

    fun onStart(activity: Activity)

    fun onStop(activity: Activity)

    fun onTrackEvent(event: Any)
}
