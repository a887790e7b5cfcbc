/*
 * Forwards application and activity lifecycle callbacks and consent changes to each registered
 * tracking service, in the order they were added. onCreate stores the shared event stream, onStart
 * subscribes to it and passes each event to every service, and onStop disposes that subscription.
 * onCreate must therefore run before onStart. Services added later receive only the callbacks that
 * come after they are added.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.utilities.logger.Log

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

internal open class KCTrackingManager(val applicationContext: Context) : ITrackingManager {

    /**
     * Assigned only in onCreate, so calling onStart first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mEventObservable: Observable<Any>

    private val logTag = KCTrackingManager::class.java.simpleName

    /**
     * Holds the subscriptions made in onStart; clear() in onStop disposes them and keeps the
     * container reusable for the next onStart.
     */
    private val disposables = CompositeDisposable()

    private val mTrackingServiceList = mutableListOf<ITrackingService>()

    // region ITrackingManager

    override fun addService(trackingService: ITrackingService) {
        mTrackingServiceList.add(trackingService)
    }

    /**
     * Returns the live mutable list behind a read-only type, so callers see later adds and
     * removals.
     */
    override fun getServices(): List<ITrackingService> = mTrackingServiceList

    override fun init(application: Application) {
        mTrackingServiceList.forEach { it.init(application) }
    }

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
        Log.d(logTag, "onConsentsChanged: type: $consentType, state: $newState")
        mTrackingServiceList.forEach { it.onConsentsChanged(consentType, newState) }
    }

    override fun onCreate(activity: Activity, eventObservable: Observable<Any>) {
        mEventObservable = eventObservable

        mTrackingServiceList.forEach { it.onCreate(activity) }
    }

    override fun onDestroy(activity: Activity) {
        mTrackingServiceList.forEach { it.onDestroy(activity) }
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
        mTrackingServiceList.forEach { it.onNewIntent(activity, intent) }
    }

    override fun onPause(activity: Activity) {
        mTrackingServiceList.forEach { it.onPause(activity) }
    }

    override fun onResume(activity: Activity) {
        mTrackingServiceList.forEach { it.onResume(activity) }
    }

    override fun onStart(activity: Activity) {
        mTrackingServiceList.forEach { it.onStart(activity) }

        // Each onStart adds one subscription. An error or completion is only logged and ends event
        // delivery until the next onStart subscribes again.
        mEventObservable.subscribe(
                { event -> mTrackingServiceList.forEach { service -> service.onTrackEvent(event) } },
                { Log.d(logTag, "tracking events: error: ${it.message}") },
                { Log.d(logTag, "tracking events: completed") }
        ).let { disposables.add(it) }
    }

    override fun onStop(activity: Activity) {
        mTrackingServiceList.forEach { it.onStop(activity) }

        disposables.clear()
    }

    /**
     * Removes only the first equal entry; for a service that was never added, indexOf gives -1 and
     * the list is unchanged.
     */
    override fun removeService(trackingService: ITrackingService) {
        val index = mTrackingServiceList.indexOf(trackingService)

        if (index >= 0 && index < mTrackingServiceList.size) {
            mTrackingServiceList.removeAt(index)
        }
    }

    // endregion

}
