/*
 * Opens a web dialog at the URL kept in its arguments. newInstance stores the URL, and
 * onViewCreated passes it to setURL once the base class has set up its view.
 */
package com.evdarix.mlks.module.legal

import android.os.Bundle
import android.view.View
import com.evdarix.mlks.module.base.KSBaseWebViewDialogFragment

/**
 * A legal page of the configuration in a web dialog.
 */
class KSLegalWebViewDialogFragment : KSBaseWebViewDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setURL(requireArguments().getString(URL))
    }

    companion object {
        private const val URL = "URL"

        fun newInstance(url: String?) = KSLegalWebViewDialogFragment().apply {
            arguments = Bundle().apply { putString(URL, url) }
        }
    }
}
