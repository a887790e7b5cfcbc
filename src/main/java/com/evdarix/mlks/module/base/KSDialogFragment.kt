/*
 * Base for dialog fragments that keeps the host KSRootActivity while attached and hands view
 * creation to the subclass's onCreateContentView.
 */
package com.evdarix.mlks.module.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.evdarix.mlks.core.KSRootActivity

/**
 * Base of the dialogs shown over KSRootActivity; subclasses give their content view.
 */
abstract class KSDialogFragment : DialogFragment() {

    /**
     * Set in onAttach only when the context is a KSRootActivity and null otherwise. It is cleared
     * in onDetach, so it is non-null only between attach and detach.
     */
    var mRootActivity: KSRootActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mRootActivity = context as? KSRootActivity
    }

    override fun onDetach() {
        super.onDetach()
        mRootActivity = null
    }

    /**
     * Declared with a nullable inflater, though onCreateView always passes the non-null one it
     * receives.
     */
    abstract fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        onCreateContentView(inflater, container, savedInstanceState)
}
