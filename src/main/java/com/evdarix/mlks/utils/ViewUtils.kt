/*
 * Helpers that tint a progress bar and set a view's visibility.
 */
package com.evdarix.mlks.utils

import android.graphics.PorterDuff
import android.view.View
import android.widget.ProgressBar

object ViewUtils {

    fun setIndeterminateProgressColor(progressBar: ProgressBar, color: Int) {
        // mutate() gives this bar its own drawable state, so the filter doesn't spread to other
        // bars sharing the drawable.
        progressBar.indeterminateDrawable?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun switchVisibility(view: View, visibility: Int) {
        if (view.visibility != visibility) view.visibility = visibility
    }
}
