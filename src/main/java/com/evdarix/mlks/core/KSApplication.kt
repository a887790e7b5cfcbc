package com.evdarix.mlks.core

import android.app.Application
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCSyncCatalogOperation
import com.evdarix.mlks.config.KSConfiguration

/**
 * Base of the app's Application: it holds the configuration, the library's context and the
 * dependencies, which the app sets in onCreate.
 */
abstract class KSApplication : Application() {

    lateinit var appConfiguration: KSConfiguration

    lateinit var kcContext: KCContext

    lateinit var dependencies: DIModule

    /**
     * Syncs the catalog each time the home screen starts.
     */
    open fun onRootActivityStarted() {
        kcContext.enqueueOperation(KCSyncCatalogOperation(kcContext))
    }
}
