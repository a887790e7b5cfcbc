/*
 * Small device checks and a shortcut to the login screen.
 */
package com.evdarix.mlks.utils

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import com.evdarix.mlks.core.KSRootActivity

object Utils {

    /**
     * Opens the member's login screen.
     */
    fun displayAccountModule(rootActivity: KSRootActivity, isInBottomMenu: Boolean) {
        rootActivity.goToLogin(isInBottomMenu)
    }

    /**
     * A missing connectivity service or no active network both give false, through the == true
     * comparison on a null chain.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected == true

    /**
     * Only the size bits are kept, so large and xlarge screens pass while small and normal ones
     * don't.
     */
    fun isLargeScreen(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
