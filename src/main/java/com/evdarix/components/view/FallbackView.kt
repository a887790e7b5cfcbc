/*
 * Placeholder layout that shows either a progress spinner or a message made of an optional image,
 * title and description, plus an optional cancel button. The constructor does not inflate
 * anything, so init must run before any other method, because they all look up the inflated
 * children by id. showLoading and showMessage switch between the message group and the progress
 * bar. Children are looked up again on each call rather than cached.
 */
package com.evdarix.components.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.evdarix.components.R
import com.evdarix.components.utils.gone
import com.evdarix.components.utils.visible

internal class FallbackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Attaches the inflated children directly to this layout, so their ids resolve through this
     * view's findViewById.
     */
    fun init() {
        LayoutInflater.from(context).inflate(R.layout.fallback_view, this, true)
    }

    /**
     * A null listener hides the button and clears its listener, so a callback from an earlier call
     * cannot fire.
     */
    fun showCancelButton(buttonClickListener: (() -> Unit)? = null) {
        if (buttonClickListener != null) {
            findViewById<Button>(R.id.fallback_view_cancel_button).visible()
            findViewById<Button>(R.id.fallback_view_cancel_button).setOnClickListener { buttonClickListener() }
        } else {
            findViewById<Button>(R.id.fallback_view_cancel_button).gone()
            findViewById<Button>(R.id.fallback_view_cancel_button).setOnClickListener(null)
        }
    }

    /**
     * Hides the message group and shows the spinner, the reverse of the last two steps of
     * showMessage.
     */
    fun showLoading() {
        findViewById<Group>(R.id.fallback_view_message_group).gone()
        findViewById<ProgressBar>(R.id.fallback_view_progress_bar).visible()
    }

    fun showMessage(
        imageResId: Int? = null,
        titleResId: Int? = null,
        descriptionResId: Int? = null
    ) {
        // Each null argument hides its view, so content from an earlier call is not left on
        // screen.
        if (imageResId != null) {
            findViewById<ImageView>(R.id.fallback_view_image).visible()
            findViewById<ImageView>(R.id.fallback_view_image).setImageResource(imageResId)
        } else {
            findViewById<ImageView>(R.id.fallback_view_image).gone()
        }

        if (titleResId != null) {
            findViewById<TextView>(R.id.fallback_view_title).visible()
            findViewById<TextView>(R.id.fallback_view_title).setText(titleResId)
        } else {
            findViewById<TextView>(R.id.fallback_view_title).gone()
        }

        if (descriptionResId != null) {
            findViewById<TextView>(R.id.fallback_view_description).visible()
            findViewById<TextView>(R.id.fallback_view_description).setText(descriptionResId)
        } else {
            findViewById<TextView>(R.id.fallback_view_description).gone()
        }

        // Shows the message group and hides the spinner, so a message replaces any loading state.
        findViewById<Group>(R.id.fallback_view_message_group).visible()
        findViewById<ProgressBar>(R.id.fallback_view_progress_bar).gone()
    }

}
